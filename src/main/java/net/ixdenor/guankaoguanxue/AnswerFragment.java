/*
 * Shows a scrollable list of "answer" channel articles, loaded through authenticated Volley
 * requests on the app-wide request queue. onCreate builds the articles list and its adapter and
 * sends the first page request before any view exists. onCreateView later wires the toolbar,
 * buttons, RecyclerView and SwipeRefreshLayout to that same adapter. Pull-to-refresh and a
 * successful return from the ask screen both go through handleDropDownEvent, which puts returned
 * items at the top. Reaching the bottom while idle appends a page keyed on the last item's
 * published value, until isEndOfList is set by an empty page.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnswerFragment extends Fragment {
    /**
     * Request code for the ask screen; onActivityResult matches it to trigger a refresh.
     */
    private static final int REQUEST_POST = 0;

    /**
     * Sent as the "channel" extra when a search query is submitted.
     */
    private final String channel = "answer";
    private final String categoryId = "";

    private AuthenticationManager authentication;

    private Activity activity;
    private RequestQueue requestQueue;

    /**
     * Passed to the adapter in onCreate; the scroll and refresh code read its size and its first
     * and last items to build paging requests.
     */
    private List<JSONObject> articles;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set once a load-more page comes back empty and reset only in onCreate, so later idle scrolls
     * stop sending requests.
     */
    private boolean isEndOfList;

    public AnswerFragment() {
    }

    /**
     * 下拉刷新
     */
    private void handleDropDownEvent() {
        // Without an adapter there is nothing to insert into, so the spinner is stopped rather
        // than left running.
        if (adapter == null) {
            swipeRefreshLayout.setRefreshing(false);

            return;
        }

        // With an empty list the cursor is an empty string; otherwise the top item's "published"
        // value is URI-encoded into the URL.
        String lastPublished = articles.size() == 0 ? "" : articles.get(0).optString("published");
        // The page-size argument is empty here, while the first-page and load-more requests pass
        // PAGE_SIZE.
        final JsonObjectRequest request = VolleyUtil.createAuthRequest(
            activity,
            getString(R.string.url_root) + getString(R.string.url_articles,
                "answer", "", "", JSONUtil.encodeURI(lastPublished)
            ),

            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The spinner is stopped first, so it also stops when the response holds no
                    // items.
                    swipeRefreshLayout.setRefreshing(false);

                    JSONArray result = response.optJSONArray("articles");
                    // Returned items are inserted at position 0, ahead of those already shown, and
                    // the list jumps to the top so they are visible.
                    if (result.length() != 0) {
                        ((ListContentAdapter) adapter).addAll(0, JSONUtil.toList(result));

                        recyclerView.scrollToPosition(0); // scroll to the top
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed refresh only stops the spinner; nothing is shown to the user.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        );

        requestQueue.add(request);
    }

    public static AnswerFragment newInstance() {
        return new AnswerFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Anonymous users keep the layout's default image; for others the avatar is fetched on
        // every resume.
        if (!authentication.isAnonymous()) {
            final Activity activity = getActivity();
            // Each resume builds a new ImageLoader with its own LruImageCache on the shared queue.
            ImageLoader imageLoader = new ImageLoader(App.getRequestQueue(activity), new LruImageCache(activity));
            imageLoader.get(authentication.getAvatar(), new ImageLoader.ImageListener() {
                // The bitmap is placed in the hosting activity's R.id.avatar view; Volley may call
                // this first with isImmediate true and a null bitmap before the real image
                // arrives.
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ((ImageView) activity.findViewById(R.id.avatar)).setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return refreshes, so a cancelled ask screen leaves the list untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_POST:
                    handleDropDownEvent();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isEndOfList = false;
        articles = new ArrayList<>();

        activity = getActivity();

        authentication = AuthenticationManager.newInstance(activity);

        requestQueue = App.getRequestQueue(activity);

        // The adapter exists before any view, so the first request's results have somewhere to go
        // even if onCreateView has not run yet.
        adapter = new ListContentAdapter(activity, articles, R.layout.content_answer_item);

        // First page request: PAGE_SIZE items and an empty cursor. Results are inserted at 0,
        // which on the empty list is the same as appending.
        JsonObjectRequest request = VolleyUtil.createAuthRequest(
            activity,
            getString(R.string.url_root) + getString(R.string.url_articles,
                "answer", "", String.valueOf(JSONUtil.PAGE_SIZE), ""
            ),

            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray result = response.optJSONArray("articles");
                    if (result.length() != 0) {
                        ((ListContentAdapter) adapter).addAll(0, JSONUtil.toList(result));
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures here go to AppUtil.handleError, unlike the silent refresh path.
                    AppUtil.handleError(activity, error);
                }
            }
        );
        requestQueue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the search action never appears.
        setHasOptionsMenu(true);

        View fragment = inflater.inflate(R.layout.fragment_answer, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // All view wiring below, including recyclerView and swipeRefreshLayout, happens only when
        // an activity is attached; otherwise those fields stay null.
        if (activity != null) {
            Toolbar actionbar = fragment.findViewById(R.id.actionbar);
            activity.setSupportActionBar(actionbar);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            fragment.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-out users get a message and the account screen; signed-in users open
                    // the ask screen for a result, which triggers a refresh on RESULT_OK.
                    if (authentication.isAnonymous()) {
                        Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, AccountActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), AskActivity.class);
                        startActivityForResult(intent, REQUEST_POST);
                    }
                }
            });

            fragment.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Avatar taps do something only for anonymous users, sending them to the
                    // account screen.
                    if (authentication.isAnonymous()) {
                        Intent intent = new Intent(activity, AccountActivity.class);
                        startActivity(intent);
                    }
                }
            });

            recyclerView = fragment.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Guards against a second idle event sending a duplicate request while a page is
                // in flight; both callbacks clear it.
                private boolean isLoading = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Load-more needs no request in flight, no empty page seen, and at least
                        // PAGE_SIZE items loaded; a first page shorter than PAGE_SIZE is treated
                        // as the whole list.
                        if (!isLoading && !isEndOfList && adapter != null && articles.size() >= JSONUtil.PAGE_SIZE) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // Triggers when the last item is on screen: with 20 items, a last
                            // visible position of 19 meets 20 - 1.
                            if (layoutManager.findLastVisibleItemPosition() >= articles.size() - 1) {
                                final JSONObject lastArticle = articles.get(articles.size() - 1);
                                // The last item's "published" value becomes the cursor for the
                                // next page.
                                final String time = lastArticle.optString("published");

                                final JsonObjectRequest request = VolleyUtil.createAuthRequest(
                                    activity,
                                    getString(R.string.url_root) + getString(R.string.url_articles,
                                        "answer", "", String.valueOf(JSONUtil.PAGE_SIZE), JSONUtil.encodeURI(time)
                                    ),

                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            isLoading = false;

                                            JSONArray result = response.optJSONArray("articles");
                                            // An empty page marks the end, so later idle scrolls
                                            // send nothing.
                                            if (result.length() == 0) {

                                                isEndOfList = true;
                                            } else {
                                                // Inserting at the current size appends after the
                                                // existing items.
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

                                // Raised before enqueueing so it is already set when either
                                // callback runs and clears it.
                                isLoading = true;
                                requestQueue.add(request);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            swipeRefreshLayout = fragment.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    handleDropDownEvent();
                }
            });
        }

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_content, menu);

        MenuItem search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) search.getActionView();

        // custom search mag icon
        try {
            // Looks up the platform SearchView's magnifier icon id by name; if the lookup or cast
            // throws, the exception is swallowed and the default icon stays.
            int searchMagIconId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);

            ((ImageView) searchView.findViewById(searchMagIconId))
                .setImageResource(R.mipmap.ic_action_search_24dp);
        } catch (Exception e) {
        }

        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.text_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens SearchActivity with this fragment's channel and the
                // query text; returning false leaves the SearchView's default submit handling in
                // place.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("channel", channel);
                intent.putExtra("keyword", query);
                startActivity(intent);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }
}
