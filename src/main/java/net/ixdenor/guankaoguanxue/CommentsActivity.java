/*
 * Shows the comments of one article, named by the "id" extra, and can also let the user post. When
 * the "post" extra is true, the input area is shown. Its send button posts either a new comment
 * or, when a "comment" extra is given, a reply to that comment. In every case onCreate then
 * requests the first page of comments. When that page arrives, the send button is made clickable
 * and, for a reply, the list scrolls to the "position" extra. Both request callbacks write into
 * the comments list through CommentsAdapter.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity {
    private AuthenticationManager authentication;
    private RequestQueue requestQueue;

    private List<JSONObject> comments;
    private CommentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar navigation only closes this screen.
                finish();
            }
        });

        comments = new ArrayList<>();
        authentication = AuthenticationManager.newInstance(this);
        requestQueue = App.getRequestQueue(this);

        // The adapter wraps this same comments list, so the appended page and posted comments
        // become part of it.
        adapter = new CommentsAdapter(this, comments);

        RecyclerView recyclerView = findViewById(R.id.comments);
        recyclerView.setAdapter(adapter);

        // Input area holding the postMessage field and the post button; it is hidden unless
        // posting is requested.
        final View comment = findViewById(R.id.comment);

        if (getIntent().getBooleanExtra("post", false)) {
            comment.setVisibility(View.VISIBLE);
            comment.requestFocus();

            // A non-null "comment" extra marks a reply, and the hint names the contributor being
            // answered.
            if (getIntent().getStringExtra("comment") != null) {
                ((EditText) findViewById(R.id.postMessage)).setHint(
                    getString(R.string.text_comment_reply, getIntent().getStringExtra("contributor"))
                );
            }

            final Activity activity = this;
            findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (authentication.isAnonymous()) {
                        Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, AccountActivity.class);
                        CommentsActivity.this.startActivity(intent);
                    } else if (adapter != null) {
                        final EditText message = findViewById(R.id.postMessage);
                        // Empty input is ignored without any message.
                        if (message.length() != 0) {
                            // The button is disabled while the post is in flight and re-enabled in
                            // both callbacks, which blocks double submissions.
                            view.setClickable(false);

                            Map<String, String> params = new HashMap<>();
                            params.put("message", message.getText().toString());

                            // The URL is built from the article id and the "comment" extra, so
                            // replies and top-level posts share this code path.
                            JsonObjectRequest request = VolleyUtil.createAuthRequest(activity,
                                Request.Method.POST,
                                getString(R.string.url_root) + getString(R.string.url_articles_comments_post,
                                    getIntent().getStringExtra("id"), getIntent().getStringExtra("comment")
                                ),

                                new JSONObject(params),

                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The response object is taken as the new comment: it goes
                                        // to the top, the list scrolls there and the input is
                                        // cleared.
                                        adapter.add(0, response);
                                        ((RecyclerView) findViewById(R.id.comments)).scrollToPosition(0);

                                        message.setText(null);

                                        view.setClickable(true);
                                    }
                                },

                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        view.setClickable(true);
                                        AppUtil.handleError(activity, error);
                                    }
                                }
                            );

                            requestQueue.add(request);
                        }
                    }
                }
            });
        } else {
            comment.setVisibility(View.GONE);
        }

        // Sent whether or not posting is enabled: PAGE_SIZE and an empty cursor ask for the first
        // page.
        requestQueue.add(VolleyUtil.createAuthRequest(this,
            getString(R.string.url_root) + getString(R.string.url_articles_comments,
                getIntent().getStringExtra("id"), JSONUtil.PAGE_SIZE, ""
            ),

            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray result = response.optJSONArray("comments");

                    // If the "comments" array is missing, the list, the button and the scroll
                    // position are all left unchanged.
                    if (result != null) {
                        // Appends after anything already present, such as a comment posted before
                        // this page arrived.
                        adapter.addAll(comments.size(), JSONUtil.toList(result));

                        findViewById(R.id.post).setClickable(true); // enable POST button

                        if (getIntent().getStringExtra("comment") != null) {
                            // Position of the comment being replied to, passed on by
                            // CommentsAdapter's click handler; it defaults to 0 when absent.
                            int pos = getIntent().getIntExtra("position", 0);
                            RecyclerView recyclerView = findViewById(R.id.comments);
                            recyclerView.smoothScrollToPosition(pos);
                        }
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtil.handleError(CommentsActivity.this, error);
                }
            }
        ));
    }
}
