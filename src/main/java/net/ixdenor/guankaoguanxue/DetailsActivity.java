/*
 * Shows one article loaded from the intent's data URI, with related articles and comments loaded
 * by two more requests keyed by the "id" extra. onCreate sets up the toolbar and three empty
 * adapters, then queues all three requests, which complete independently and each fill their own
 * part of the screen. initialize runs when the article arrives: it fills the text and HTML views,
 * reveals the audio and download blocks when those fields exist, wires the like button and puts a
 * ToolbarContent fragment built from the article's JSON into the toolbar. Playing audio records
 * the URI in shared preferences, which ContentFragment's floating button reads.
 */
package net.ixdenor.guankaoguanxue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity {

    /**
     * Created on the activity's main thread, so posts from the like worker run where views may be
     * touched.
     */
    private final Handler handler = new Handler();

    /**
     * All three adapters are created empty in onCreate before any request is queued, so each
     * callback finds its adapter ready.
     */
    private ListContentAdapter relatedAdapter;
    private CommentsAdapter commentAdapter;
    private TagsAdapter tagsAdapter;

    /**
     * Called once the article response arrives. requestQueue is passed for the audio image loader,
     * and id is captured for the like URL.
     */
    private void initialize(RequestQueue requestQueue,
                            final JSONObject article) {

        final String id = article.optString("id");

        // The audio card is shown only for type "audio"; other types keep it hidden.
        if ("audio".equals(article.optString("type"))) {
            View audio = findViewById(R.id.audio);
            audio.setVisibility(View.VISIBLE);

            ((NetworkImageView) findViewById(R.id.audioImage)).setImageUrl(
                    article.optString("image"), new ImageLoader(requestQueue,
                            new LruImageCache(this)));

            // isNull is true both for a missing key and for JSON null, so in either case the
            // layout's own text stays.
            if (!article.isNull("title")) {
                ((TextView) findViewById(R.id.audioTitle))
                        .setText(article.optString("title"));
            }

            if (!article.isNull("duration")) {
                ((TextView) findViewById(R.id.audioDuration))
                        .setText(article.optString("duration"));
            }

            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VIP status is read on each tap rather than at load, so a change in sign-in
                    // takes effect without reloading.
                    boolean isVip = AuthenticationManager.newInstance(DetailsActivity.this).isVip();
                    // Non-VIP users get a message for protected audio. Otherwise the audio plays
                    // only when the article has a link.
                    if (article.optBoolean("isProtected") && !isVip)
                        Toast.makeText(DetailsActivity.this,
                                R.string.text_protected_message,
                                Toast.LENGTH_LONG).show();
                    else if (!article.isNull("link")) {
                        // Stores the details URI as the current item so ContentFragment's floating
                        // button can reopen the player. commit writes it synchronously before
                        // PlayActivity starts.
                        SharedPreferences.Editor editor = getSharedPreferences(
                                AppUtil.SHARED_PREFERENCES_PLAYING,
                                Context.MODE_PRIVATE).edit();
                        editor.putString("uri", getIntent().getDataString());
                        editor.commit();
                        Intent intent = new Intent(
                                DetailsActivity.this, PlayActivity.class);
                        // PlayActivity gets the same data URI and extras this activity was opened
                        // with.
                        intent.setData(getIntent().getData());
                        intent.putExtras(getIntent().getExtras());
                        startActivity(intent);
                    }
                }
            });
        }

        if (!article.isNull("title")) {
            ((TextView) findViewById(R.id.title))
                    .setText(article.optString("title"));
        }

        if (!article.isNull("author")) {
            ((TextView) findViewById(R.id.author))
                    .setText(article.optString("author"));
        }

        // Keeps the text before the first "T", so a timestamp with a T separator shows only its
        // date part. A value with no T is shown whole.
        if (!article.isNull("published")) {
            ((TextView) findViewById(R.id.published))
                    .setText(article.optString("published").split("T")[0]);
        }

        // The WebView's default font size is in density-independent units, so the dimension's
        // pixels are divided by the screen density.
        int fontSize = (int) (getResources().getDimension(R.dimen.text_size_details) / getResources().getDisplayMetrics().density);

        if (!article.isNull("summary")) {
            WebView summary = findViewById(R.id.summary);
            // With a 32px dimension on a density-2.0 screen, fontSize is 16. The cast drops any
            // fraction.
            summary.getSettings().setDefaultFontSize(fontSize);
            summary.getSettings().setDefaultFixedFontSize(fontSize);
            summary.setVerticalScrollBarEnabled(false);
            summary.setHorizontalScrollBarEnabled(false);

            String data = article.optString("summary");
            // The HTML is loaded as data, with the UTF-8 charset named in the MIME type.
            summary.loadData(data, "text/html; charset=UTF-8", null);
        }

        // Only the marker is shown for protected articles; the content below is loaded either way.
        boolean isVip = AuthenticationManager.newInstance(this).isVip();
        if (article.optBoolean("isProtected") && !isVip) {
            View protectedView = findViewById(R.id.isProtected);
            protectedView.setVisibility(View.VISIBLE);
        }

        if (!article.isNull("content")) {
            WebView content = findViewById(R.id.content);
            content.getSettings().setDefaultFontSize(fontSize);
            content.getSettings().setDefaultFixedFontSize(fontSize);
            content.setVerticalScrollBarEnabled(false);
            content.setHorizontalScrollBarEnabled(false);

            String data = article.optString("content");
            content.loadData(data, "text/html; charset=UTF-8", null);
        }

        // The download button opens the link with a browsable VIEW intent, so the system picks the
        // app that handles it.
        if (!article.isNull("link")) {
            View download = findViewById(R.id.download);
            download.setVisibility(View.VISIBLE);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(article.optString("link")));
                    startActivity(intent);
                }
            });
        }

        if (!article.isNull("tags")) {
            // Tags arrive as one space-separated string. split drops trailing empty pieces, but
            // two spaces in a row yield an empty tag.
            String[] tags = article.optString("tags").split(" ");
            tagsAdapter.addAll(tags);
        }

        if (!article.isNull("likes")) {
            TextView likes = findViewById(R.id.likes);
            // optInt gives 0 when the value is not a number.
            likes.setText(String.valueOf(article.optInt("likes")));
        }

        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each tap starts a new thread for the like call, and only a non-null count is
                // posted back to the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The like URL is the root string plus the like path formatted with the
                        // article id.
                        final Integer likes = AppUtil.like(
                                view.getContext(), getString(R.string.url_root)
                                + getString(R.string.url_articles_like, id));
                        if (likes != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView likeView = findViewById(R.id.likes);
                                    likeView.setText(likes.toString());
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The response can arrive after the activity is gone. The toolbar fragment is only swapped
        // while the manager is alive, and also once the state is saved, when the user has left.
        if (!fragmentManager.isDestroyed()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Replaces any earlier toolbar fragment with no transition animation, passing the
            // article's JSON as a string.
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.replace(R.id.toolbarContainer,
                    ToolbarContent.newInstance(article.toString()));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes the details screen.
                DetailsActivity.this.finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final RequestQueue requestQueue = App.getRequestQueue(this);

        // Tags start empty and are filled by initialize.
        tagsAdapter = new TagsAdapter(new String[]{ });
        ((RecyclerView) findViewById(R.id.tags)).setAdapter(tagsAdapter);

        relatedAdapter = new ListContentAdapter(this,
                new ArrayList<JSONObject>(), R.layout.content_related_item);
        ((RecyclerView) findViewById(R.id.related)).setAdapter(relatedAdapter);

        commentAdapter = new CommentsAdapter(this, new ArrayList<JSONObject>());
        ((RecyclerView) findViewById(R.id.comments)).setAdapter(commentAdapter);

        // The main request uses the intent's data string itself as the URL, not a URL built from
        // the id extra.
        requestQueue.add(VolleyUtil.createAuthRequest(this,
                getIntent().getDataString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject article) {
                        // The article block is revealed only after initialize has filled it. On
                        // error only the spinner is hidden.
                        initialize(requestQueue, article);
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.article).setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtil.handleError(DetailsActivity.this, error);
                        findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                }
        ));

        // The related and comments requests use the "id" extra, so the caller must supply both it
        // and the data URI.
        requestQueue.add(VolleyUtil.createAuthRequest(this,
                getString(R.string.url_root)
                        + getString(R.string.url_articles_related,
                        getIntent().getStringExtra("id")),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray articles = response.optJSONArray("articles");
                        if (articles != null && articles.length() > 0) {
                            findViewById(R.id.relatedTitle).setVisibility(View.VISIBLE);
                            // Inserts at position 0 of the empty list. The heading appears only
                            // when at least one article came back.
                            relatedAdapter.addAll(0, JSONUtil.toList(articles));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // These side requests only print failures, leaving their headings hidden.
                        error.printStackTrace();
                    }
                }
        ));

        // Asks for JSONUtil.PAGE_SIZE comments for the article id, and the comments heading shows
        // only when some arrive.
        requestQueue.add(VolleyUtil.createAuthRequest(this,
                getString(R.string.url_root)
                        + getString(R.string.url_articles_comments,
                        getIntent().getStringExtra("id"), JSONUtil.PAGE_SIZE, ""),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray comments = response.optJSONArray("comments");
                        if (comments != null && comments.length() > 0) {
                            findViewById(R.id.commentsTitle).setVisibility(View.VISIBLE);
                            commentAdapter.addAll(0, JSONUtil.toList(comments));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The play menu appears only for video, judged by the caller's "type" extra rather than
        // the loaded article. Returning true shows the menu even when nothing was inflated.
        if ("video".equals(getIntent().getStringExtra("type")))
            getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }
}
