/*
 * Shows a paged history of articles in a RecyclerView whose adapter shares the `articles` list.
 * onCreate sends the first authenticated request with an empty cursor and puts the returned
 * articles at the top. onCreateView attaches the view to that adapter and adds a scroll listener.
 * When scrolling stops with the last row visible, the listener asks for the next page, using the
 * last article's "datetime" as the cursor. An empty page sets isEndOfList and ends paging, and the
 * listener's isLoading flag keeps at most one page request in flight.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * The same list instance is handed to the adapter, so adapter.addAll writes here and
     * articles.size() always equals the number of rows.
     */
    private List<JSONObject> articles;
    private ListContentAdapter adapter;
    /**
     * Set to true only when a page comes back empty and never cleared here, so paging stays off
     * for the rest of this fragment's life.
     */
    private boolean isEndOfList;

    public HistoryFragment() {
    }

    public static HistoryFragment newInstance() {

        return new HistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        articles = new ArrayList<>();
        // Created before any view exists, so onCreateView can attach the adapter even if the first
        // response is still pending.
        adapter = new ListContentAdapter(activity, articles, R.layout.content_list_item);
        RequestQueue requestQueue = App.getRequestQueue(activity);
        // The history URL format takes the page size and a cursor; an empty cursor asks for the
        // newest page.
        requestQueue.add(VolleyUtil.createAuthRequest(
                activity,
                getString(R.string.url_root) + getString(R.string.url_articles_history, JSONUtil.PAGE_SIZE, ""),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray result = response.optJSONArray("articles");
                        if (result.length() != 0) {
                            // The list is still empty here, because paging needs at least a full
                            // page loaded first, so inserting at 0 fills it from the top.
                            adapter.addAll(0, JSONUtil.toList(result));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the list stays empty and the error goes to
                        // AppUtil.handleError with the activity.
                        AppUtil.handleError(activity, error);
                    }
                }
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_history, container, false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an attached activity, the inflated layout is returned with no adapter or scroll
        // listener set up.
        if (activity != null) {
            RecyclerView recyclerView = fragment.findViewById(R.id.recyclerView);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));  // 添加分隔线
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

            final RequestQueue requestQueue = App.getRequestQueue(activity);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Belongs to this listener instance, so each created view tracks its own in-flight
                // page request.
                private boolean isLoading = false;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading && !isEndOfList && adapter != null) {
                        // Paging starts only once at least a full page is loaded; a shorter first
                        // page means there is nothing older to fetch.
                        if (articles.size() >= JSONUtil.PAGE_SIZE) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // Rows are indexed 0 to size-1. With 20 articles, a last visible
                            // position of 19 triggers a request and 18 does not.
                            if (layoutManager.findLastVisibleItemPosition() >= (articles.size() - 1)) {
                                // The last article's "datetime" is URI-encoded and used as the
                                // cursor for the next older page.
                                String time = articles.get(articles.size() - 1).optString("datetime");
                                JsonObjectRequest request = VolleyUtil.createAuthRequest(
                                        activity,
                                        getString(R.string.url_root) + getString(R.string.url_articles_history, JSONUtil.PAGE_SIZE, JSONUtil.encodeURI(time)),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                // Cleared first in both outcomes, so the next idle
                                                // scroll may request again.
                                                isLoading = false;
                                                JSONArray result = response.optJSONArray("articles");
                                                if (result.length() == 0) {
                                                    isEndOfList = true;
                                                } else {
                                                    // New items go after the current last row, keeping
                                                    // older pages in order below.
                                                    int pos = articles.size();
                                                    adapter.addAll(pos, JSONUtil.toList(result));
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                                isLoading = false;
                                                AppUtil.handleError(activity, error);
                                            }
                                        }
                                );
                                // Set before queuing, so idle events that arrive while the request
                                // runs are ignored.
                                isLoading = true;
                                requestQueue.add(request);
                            }
                        }
                    }
                }
            });
        }

        return fragment;
    }

}
