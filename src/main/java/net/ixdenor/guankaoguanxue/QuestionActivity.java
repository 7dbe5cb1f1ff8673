/*
 * Shows one question or article. onCreate sends three authenticated Volley requests at once: the
 * detail from the intent's data URI, and the related articles and first comment page built from
 * the "id" extra. The detail response fills the header, renders the summary and answer HTML in
 * WebViews, marks protected items for non-VIP users, and wires the like button. It also puts a
 * ToolbarContent fragment in place, then swaps the loading view for the article. The related and
 * comment responses each insert their list at the front of an adapter, and reveal the section
 * title only when the list is non-empty.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * the like thread update views there.
     */
    private final Handler handler = new Handler();
    private ListContentAdapter relatedAdapter;
    private CommentsAdapter commentAdapter;

    /**
     * The id is captured for the like URL. Title, author, avatar, summary and likes are each
     * applied only when present and non-null, leaving the layout's defaults otherwise.
     */
    private void initialize(final RequestQueue requestQueue, JSONObject jsonObject) {
        final String id = jsonObject.optString("id");

        if (!jsonObject.isNull("title")) {
            ((TextView) findViewById(R.id.title)).setText(jsonObject.optString("title"));
        }

        if (!jsonObject.isNull("author")) {
            ((TextView) findViewById(R.id.author)).setText(jsonObject.optString("author"));
        }

        if (!jsonObject.isNull("avatar")) {
            final ImageLoader imageLoader = new ImageLoader(requestQueue, new LruImageCache(this));
            imageLoader.get(jsonObject.optString("avatar"), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    ImageView iv = findViewById(R.id.avatar);
                    iv.setImageBitmap(imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
        }

        // The WebView's default font size is in density-independent units.
        int textSize = (int) (getResources().getDimension(R.dimen.text_size_details) / getResources().getDisplayMetrics().density);
        // With a 32 px dimension on a 2.0-density screen, textSize is 16. It is applied as both
        // the normal and the fixed-width default size of each WebView.
        if (!jsonObject.isNull("summary")) {
            WebView webView = findViewById(R.id.summary);
            webView.getSettings().setDefaultFontSize(textSize);
            webView.getSettings().setDefaultFixedFontSize(textSize);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // The charset goes in the MIME type because the encoding argument is null.
            final String mimeType = "text/html; charset=UTF-8";
            String summary = jsonObject.optString("summary");
            webView.loadData(summary, mimeType, null);
        }

        boolean isVip = AuthenticationManager.newInstance(this).isVip();
        // The protected marker appears only when the item is protected and the user is not VIP;
        // otherwise it keeps its layout visibility.
        if (jsonObject.optBoolean("isProtected") && !isVip) {
            findViewById(R.id.isProtected).setVisibility(View.VISIBLE);
        }

        if (jsonObject.isNull("answer")) {
            // Without an answer, the whole answer section is removed from the layout instead of
            // being left blank.
            findViewById(R.id.answer).setVisibility(View.GONE);
        } else {
            JSONObject answer = jsonObject.optJSONObject("answer");

            ((TextView) findViewById(R.id.answerContributor)).setText(answer.optString("contributor"));
            ((TextView) findViewById(R.id.answerTitle)).setText(answer.optString("contributorTitle"));

            ImageLoader imageLoader = new ImageLoader(requestQueue, new LruImageCache(this));
            imageLoader.get(answer.optString("avatar"), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    ImageView iv = findViewById(R.id.answerAvatar);
                    iv.setImageBitmap(imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });

            WebView webView = findViewById(R.id.content);
            webView.getSettings().setDefaultFontSize(textSize);
            webView.getSettings().setDefaultFixedFontSize(textSize);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            final String mimeType = "text/html; charset=UTF-8";
            String content = answer.optString("content");
            webView.loadData(content, mimeType, null);
        }

        if (!jsonObject.isNull("likes")) {
            ((TextView) findViewById(R.id.likes)).setText(String.valueOf(jsonObject.optInt("likes")));
        }

        // The like request runs on its own thread, and the returned count is posted back through
        // handler because views may only change on the main thread. A null result leaves the count
        // unchanged.
        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = getString(R.string.url_root) + getString(R.string.url_articles_like, id);
                        final Integer number = AppUtil.like(view.getContext(), url);
                        if (number != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.likes)).setText(number.toString());
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The response can arrive after the activity is gone. A destroyed manager must not begin a
        // transaction; one whose state is saved, when the user has left, may.
        if (!fragmentManager.isDestroyed()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            // The fragment receives the whole item as a JSON string.
            fragmentTransaction.replace(R.id.toolbarContainer, ToolbarContent.newInstance(jsonObject.toString()));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final QuestionActivity activity = this;
        final RequestQueue requestQueue = App.getRequestQueue(this);

        // Both lists start empty and are filled by the responses below.
        relatedAdapter = new ListContentAdapter(this, new ArrayList<JSONObject>(), R.layout.content_related_item);
        ((RecyclerView) findViewById(R.id.related)).setAdapter(relatedAdapter);

        commentAdapter = new CommentsAdapter(this, new ArrayList<JSONObject>());
        ((RecyclerView) findViewById(R.id.comments)).setAdapter(commentAdapter);

        // The detail request uses the intent's data URI, while the other two requests use the "id"
        // extra.
        JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, getIntent().getDataString(),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                initialize(requestQueue, jsonObject);
                // The article is revealed only after initialize has filled it.
                activity.findViewById(R.id.loading).setVisibility(View.GONE);
                activity.findViewById(R.id.article).setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppUtil.handleError(activity, volleyError);
                // On failure, the loading view is hidden and the article stays hidden.
                activity.findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });

        requestQueue.add(request);

        request = VolleyUtil.createAuthRequest(this, getString(R.string.url_root) + getString(R.string.url_articles_related, getIntent().getStringExtra("id")),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                JSONArray articles = jsonObject.optJSONArray("articles");
                if (articles != null && articles.length() > 0) {
                    findViewById(R.id.relatedTitle).setVisibility(View.VISIBLE);
                    // Inserted at position 0, ahead of anything already in the adapter.
                    relatedAdapter.addAll(0, JSONUtil.toList(articles));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });

        requestQueue.add(request);

        // An empty cursor asks for the first page, of JSONUtil.PAGE_SIZE comments.
        String cursor = "";
        String url = getString(R.string.url_root) + getString(R.string.url_articles_comments, getIntent().getStringExtra("id"), JSONUtil.PAGE_SIZE, cursor);
        request = VolleyUtil.createAuthRequest(this, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                JSONArray comments = jsonObject.optJSONArray("comments");
                if (comments != null && comments.length() > 0) {
                    findViewById(R.id.commentsTitle).setVisibility(View.VISIBLE);
                    // Only this first page is requested here; the title appears only when it has
                    // comments.
                    commentAdapter.addAll(0, JSONUtil.toList(comments));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });

        requestQueue.add(request);
    }
}
