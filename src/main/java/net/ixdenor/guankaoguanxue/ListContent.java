/*
 * Article list for one channel and category, both passed as fragment arguments. onCreate loads the
 * first page with an empty cursor into a list shared with ListContentAdapter. onCreateView sets up
 * a LinearLayoutManager and a scroll listener that pages older items, using the last article's
 * "published" value as the cursor. If the root layout is a SwipeRefreshLayout, pulling down asks
 * for items newer than the first article's "published" and puts them at the top. isEndOfList stops
 * paging after an empty page; refresh neither checks nor resets it.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

/*
 * HistoryFragment: fetch data while scrolling to the end of the list
 * ListContent: fetch data while scrolling to the end of the list and load the newest ones on pull-to-refresh
 */

public class ListContent extends Fragment {

    /**
     * Read from the arguments in onCreate and put into every url_articles request, whether first
     * page, paging or refresh.
     */
    private String channel, categoryId;
    private RecyclerView.Adapter adapter;  // there is no generic (<T>) in this context, because ListContentAdapter has it.
    /**
     * The app's queue, taken in onCreate and used for paging and refresh requests.
     */
    private RequestQueue requestQueue;
    /**
     * Shared with the adapter: its addAll inserts here, so size and indexes match the rows shown.
     */
    private List<JSONObject> articles;
    /**
     * Reset to false in onCreate and set to true only by an empty paging response; once set,
     * scrolling no longer requests pages.
     */
    private boolean isEndOfList;
    /**
     * Cached in onCreate and used as the context for requests and error handling; onCreateView
     * skips all list setup when it is null.
     */
    private AppCompatActivity activity;

    public ListContent() {
        Log.i("ListContent", "constructor");
    }

    /**
     * Arguments go into a Bundle so they survive recreation: the system rebuilds fragments through
     * the no-argument constructor and restores the bundle.
     */
    public static ListContent newInstance(@NonNull String channel, String categoryId){

        ListContent fragment = new ListContent();
        Bundle bundle = new Bundle();
        bundle.putString("channel", channel);
        bundle.putString("categoryId", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; without a bundle, getArguments() returns null
        // and this line fails.
        channel = this.getArguments().getString("channel");
        categoryId = this.getArguments().getString("categoryId");
        articles = new ArrayList<>();
        isEndOfList = false;
        activity = (AppCompatActivity) getActivity();
        requestQueue = App.getRequestQueue(activity);
        adapter = new ListContentAdapter(activity, articles, R.layout.content_list_item);
        // The first request passes the page size as a string and an empty cursor, so the newest
        // page comes back.
        JsonObjectRequest request = VolleyUtil.createAuthRequest(
                activity,
                getString(R.string.url_root) + getString(R.string.url_articles, channel, categoryId, String.valueOf(JSONUtil.PAGE_SIZE), ""),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray result = response.optJSONArray("articles");
                        // The list is still empty at this point, because paging needs a full page
                        // first, so inserting at 0 fills it in server order.
                        if (result.length() != 0) {
                            ((ListContentAdapter) adapter).addAll(0, JSONUtil.toList(result));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        AppUtil.handleError(activity, error);
                    }
                }
        );
        requestQueue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("ListContent", "onCreateView");

        View fragment = inflater.inflate(R.layout.content_list, container, false);
        if (activity != null) {

            final RecyclerView recyclerView = fragment.findViewById(R.id.recyclerView);
            // A LinearLayoutManager is set here; the scroll listener below casts the layout
            // manager to that type.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Per-listener flag that stops a second page request while one is pending.
                private boolean isLoading = false;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading && !isEndOfList && adapter != null) {
                        // A first page shorter than PAGE_SIZE turns paging off, so a short channel
                        // never asks for more.
                        if (articles.size() >= JSONUtil.PAGE_SIZE) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // With 20 loaded rows, only a last visible position of 19 (index
                            // size-1) starts a request.
                            if (layoutManager.findLastVisibleItemPosition() >= (articles.size() - 1)) {
                                Log.i("GuanJiaoGuanHui", "ListContent: recyclerView.addOnScrollListener");
                                // The last row's "published" value, URI-encoded, is the cursor for
                                // items older than those shown.
                                String time = articles.get(articles.size() - 1).optString("published");
                                JsonObjectRequest request = VolleyUtil.createAuthRequest(
                                        activity,
                                        getString(R.string.url_root) + getString(R.string.url_articles, channel, categoryId, String.valueOf(JSONUtil.PAGE_SIZE), JSONUtil.encodeURI(time)),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                // Cleared before the result is handled, so a later
                                                // idle scroll can page again after success.
                                                isLoading = false;
                                                JSONArray result = response.optJSONArray("articles");
                                                Log.i("ListContent.OnScroll", "Response: " + result.length());
                                                if (result.length() == 0) {
                                                    isEndOfList = true;
                                                } else {
                                                    // Appending at the old size puts the new page
                                                    // directly below the current last row.
                                                    int pos = articles.size();
                                                    ((ListContentAdapter) adapter).addAll(pos, JSONUtil.toList(result));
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
                                // Set just before queuing; the response and error listeners clear
                                // it.
                                isLoading = true;
                                requestQueue.add(request);
                            }
                        }
                    }
                }
            });

            // The pull-to-refresh setup runs only when the layout's root view is a
            // SwipeRefreshLayout; otherwise the list still pages but cannot refresh.
            if (fragment instanceof SwipeRefreshLayout) {

                final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragment;
                swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent));
                swipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {

                            @Override
                            public void onRefresh() {

                                // With no adapter, the spinner is stopped at once and no request
                                // is made.
                                if (adapter == null){
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    // The newest article is at index 0, so its "published" value
                                    // is the lower bound for refresh; an empty list sends an empty
                                    // cursor. The page-size slot is left empty in this URL, unlike
                                    // the paging requests.
                                    String published = articles.size() == 0 ? "" : articles.get(0).optString("published");
                                    JsonObjectRequest request = VolleyUtil.createAuthRequest(
                                            activity,
                                            getString(R.string.url_root) + getString(R.string.url_articles, channel, categoryId, "", JSONUtil.encodeURI(published)),
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    // The spinner is stopped first, whatever the result
                                                    // holds.
                                                    swipeRefreshLayout.setRefreshing(false);
                                                    JSONArray result = response.optJSONArray("articles");
                                                    Log.i("ListContent.OnRefresh", "Response: " + result.length());
                                                    if (result.length() != 0) {
                                                        ((ListContentAdapter) adapter).addAll(0, JSONUtil.toList(result));
                                                        recyclerView.scrollToPosition(0);
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                    // A refresh error only stops the spinner; unlike the
                                                    // other requests, it is not passed to
                                                    // AppUtil.handleError.
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            }
                                    );
                                    requestQueue.add(request);
                                }
                            }
                        }
                );
            }
        }

        return fragment;
    }

}
