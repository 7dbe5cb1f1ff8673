/*
 * Shows search results for the keyword in the starting intent. onCreate sends one request for the
 * first page. When the reply holds an "articles" array, it builds the adapter and shows the list;
 * until then the articles and adapter fields stay null. Pull-to-refresh calls the same search
 * endpoint with the "published" value of the top item and inserts the returned items at the head
 * of the list.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Raw array from the first reply. Refresh is refused while it is null, so it also marks
     * whether the first load gave a list.
     */
    private JSONArray articles;
    /**
     * Created only when the first reply has articles; refresh reads its first item and prepends to
     * it.
     */
    private ListContentAdapter adapter;
    private String keyword;
    @NonNull
    private String channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final RequestQueue requestQueue = App.getRequestQueue(this);
        // The anonymous listeners below use this alias as their context.
        final Activity activity = this;

        // Both extras are null when absent from the intent.
        keyword = getIntent().getStringExtra("keyword");
        channel = getIntent().getStringExtra("channel");

        // The format arguments are the encoded keyword, the page size as text and an empty third
        // value, so the first call asks for one page with no starting point.
        JsonObjectRequest request = VolleyUtil.createAuthRequest(this, getString(R.string.url_root) + getString(R.string.url_articles_search, JSONUtil.encodeURI(keyword), String.valueOf(JSONUtil.PAGE_SIZE), ""),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        articles = response.optJSONArray("articles");
                        // A reply without the array leaves the list hidden and articles null,
                        // which also keeps refresh from running.
                        if (null != articles) {
                            adapter = new ListContentAdapter(activity, JSONUtil.toList(articles), R.layout.content_list_item);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtil.handleError(activity, error);
                    }
                });
        requestQueue.add(request);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (null == articles) {
                    // With no first load there is nothing to anchor the refresh, so the spinner
                    // stops at once.
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // The newest article shown is item 0, and its "published" value is the refresh's
                    // starting point. An empty list gives a null object, which sends an empty
                    // string.
                    JSONObject latestArticle = adapter.getItems().isEmpty() ? null : adapter.getItems().get(0);
                    String published = null == latestArticle ? "" : latestArticle.optString("published");
                    // Here the roles are swapped: the page size is empty and the third argument
                    // carries the encoded published value.
                    JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, getString(R.string.url_root) + getString(R.string.url_articles_search, JSONUtil.encodeURI(keyword), "", JSONUtil.encodeURI(published)),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    // Inserting at index 0 puts the returned items ahead of the
                                    // current ones in the order the server sent them, and
                                    // scrolling to 0 brings them into view.
                                    adapter.addAll(0, JSONUtil.toList(response.optJSONArray("articles")));
                                    recyclerView.scrollToPosition(0);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed refresh only stops the spinner with no message,
                                    // unlike the first load, which reports through
                                    // AppUtil.handleError.
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                    requestQueue.add(request);
                }
            }
        });
    }
}
