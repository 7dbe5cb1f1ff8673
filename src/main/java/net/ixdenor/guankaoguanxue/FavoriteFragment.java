/*
 * Shows the user's favorite articles and loads more as the list is scrolled to its end. onCreate
 * queues the first page with an empty cursor argument. onCreateView attaches a scroll listener
 * that, when scrolling stops on the last row, asks for the next page keyed by the datetime of the
 * last article held. Results go through the adapter, which was built over the same articles list,
 * and isEndOfList stops paging once a page comes back empty.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.os.Bundle;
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

public class FavoriteFragment extends Fragment {
	
	private ListContentAdapter adapter;
	private List<JSONObject> articles;
	
	/**
	 * Set when a page returns no articles. It is never reset, so paging stays off for the rest of
	 * the fragment's life.
	 */
	private boolean isEndOfList;

	public static FavoriteFragment newInstance() {
		return new FavoriteFragment();
	}
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Activity activity = getActivity();
        
    	articles = new ArrayList<JSONObject>();
        adapter = new ListContentAdapter(activity, articles, R.layout.content_list_item);
        
        final RequestQueue requestQueue = App.getRequestQueue(activity);
        // url_favorite is formatted with the page size and a cursor value; the empty string asks
        // for the first page.
        requestQueue.add(VolleyUtil.createAuthRequest(activity, getString(R.string.url_root) + getString(R.string.url_favorite, JSONUtil.PAGE_SIZE, ""), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONArray result = response.optJSONArray("articles");
				if (result.length() != 0) {
					// Inserted at position 0, the start of the list, which is still empty at this
					// point.
					adapter.addAll(0, JSONUtil.toList(result));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtil.handleError(activity, error);
			}
		}));
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View fragment = inflater.inflate(R.layout.fragment_favorite, container, false);
		
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		if (activity != null) {
	        RecyclerView recyclerView = fragment.findViewById(R.id.recyclerView);
	        recyclerView.setItemAnimator(new DefaultItemAnimator());
	        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
			recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
			
			// The app's queue, which also carried the first page in onCreate.
			final RequestQueue requestQueue = App.getRequestQueue(activity);
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				// Guard for this listener, set before a request is queued and cleared in both
				// callbacks, so only one page request is pending at a time.
				private boolean isLoading = false;
				
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    
                    // load the next page once scrolling stops at the end of the list
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading && !isEndOfList && adapter != null && articles.size() >= JSONUtil.PAGE_SIZE) {
                    	// The cast requires the RecyclerView's layout manager to be a
                    	// LinearLayoutManager.
                    	LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        				// With 20 articles the last index is 19, so the request fires once row 19
        				// is visible.
        				if (lastVisibleItemPosition >= articles.size() - 1) {
        					// The last article's datetime, URL-encoded, marks where the next page
        					// starts.
        					String time = articles.get(articles.size() - 1).optString("datetime");
        	                JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, getString(R.string.url_root) + getString(R.string.url_favorite, JSONUtil.PAGE_SIZE, JSONUtil.encodeURI(time)), new Response.Listener<JSONObject>() {
        						@Override
        						public void onResponse(JSONObject response) {
        							isLoading = false;
        							JSONArray result = response.optJSONArray("articles");
        							if (result.length() == 0) {
        								isEndOfList = true;
        							} else {
        								// New articles go after the current last one.
        								int pos = articles.size();
        								adapter.addAll(pos, JSONUtil.toList(result));
        							}
        						}
        					}, new Response.ErrorListener() {
        						@Override
        						public void onErrorResponse(VolleyError error) {
        							// On failure isEndOfList is left unchanged, so the next idle
        							// stop at the end tries the same page again.
        							isLoading = false;
        							AppUtil.handleError(activity, error);
        						}
        					});
        	                isLoading = true;
        	                requestQueue.add(request);
        				}
                    }
                }
         
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Adds nothing beyond the default behaviour.
                    super.onScrolled(recyclerView, dx, dy);
                }
			});
		}
		
		return fragment;
	}
	
}
