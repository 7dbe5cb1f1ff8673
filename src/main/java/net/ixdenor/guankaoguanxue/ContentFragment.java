/*
 * Hosts one channel's screen: a toolbar with search, a tab bar and a pager with one ListContent
 * page per category fetched from the server, an avatar button, and a floating button that opens
 * the player. onCreate reads the channel, creates the timer and binds PlayService. Once the
 * service connects, a one-second timer polls its MediaPlayer and spins the floating button while
 * audio plays. onCreateView requests the category list, fills the shared views list with
 * placeholders and lets the pager adapter create each page on demand. onDestroy cancels the timer
 * and unbinds, pairing the bind made in onCreate.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFragment extends Fragment {

    /**
     * Built in onCreateView over the same list object as views, so filling views and calling
     * addAll shows the new placeholders.
     */
    private ContentPagerAdapter adapter;

    /**
     * Both come from the arguments set by newInstance. The channel picks which categories are
     * requested and is passed to each page and to search.
     */
    private String channel, title;
    /**
     * Starts empty so the pager reports zero pages until the category response replaces it.
     * getCount and getPageTitle read it directly.
     */
    private JSONArray categories = new JSONArray();

    private AppCompatActivity activity;
    private RequestQueue requestQueue;
    /**
     * One slot per category, null until getItem creates that page. It is shared by reference with
     * the adapter.
     */
    private List<Fragment> views = new ArrayList<>();

    private AuthenticationManager authentication;

    /**
     * Handed over by the PlayService binder and only read here, to check whether audio is playing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Loaded in onCreate with a linear interpolator, so the floating button turns at constant
     * speed while the animation is attached.
     */
    private Animation rotate;

    /**
     * Created in onCreate before binding, so onServiceConnected can schedule on it. It is
     * cancelled in onDestroy or on disconnection.
     */
    private Timer mTimer;

    /**
     * Polling period of the playing check, in milliseconds.
     */
    private final int TICK_MSECONDS = 1000;

    /**
     * Receives the PlayService binder. Connection callbacks run on the main thread, so the Handler
     * made there posts back to it.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayService.PlayerBinder binder = (PlayService.PlayerBinder) service;
            mMediaPlayer = binder.getPlayer();

            final FloatingActionButton fab = getActivity().findViewById(R.id.fab);

            final Handler handler = new Handler();

            // Fires at once and then every TICK_MSECONDS. Timer runs tasks on its own thread, so
            // each tick posts the view work to the main thread instead of touching the button
            // directly.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (mMediaPlayer.isPlaying()) {
                                // The null checks attach the animation once when playback starts
                                // and clear it once when playback stops, rather than on every
                                // tick.
                                if (fab.getAnimation() == null)
                                    fab.setAnimation(rotate);
                            } else {
                                if (fab.getAnimation() != null)
                                    fab.clearAnimation();
                            }
                        }
                    });
                }
            }, 0, TICK_MSECONDS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops the polling when the service goes away without an unbind.
            mTimer.cancel();
        }
    };

    public ContentFragment() {
    }

    /**
     * Channel and title travel in the arguments bundle so they are restored with the fragment.
     * onCreate reads them back.
     */
    public static ContentFragment newInstance(@NonNull String channel, String title) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString("channel", channel);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the support Fragment's private mChildFragmentManager field to null by reflection after
     * detaching. The lookup depends on that exact field name, and a missing or inaccessible field
     * is rethrown as a RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The avatar is loaded only for signed-in users. Each resume builds a new cache on the app's queue.
        if (!authentication.isAnonymous()) {
            final Activity activity = getActivity();
            ImageLoader imageLoader = new ImageLoader(
                    App.getRequestQueue(activity), new LruImageCache(activity));
            // The listener finds the avatar view through the activity, not this fragment's root.
            // Volley can first call it with isImmediate set and a null bitmap, which clears the
            // image until the loaded one arrives.
            imageLoader.get(authentication.getAvatar(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView avatar = activity.findViewById(R.id.avatar);
                    avatar.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes getArguments is non-null, which holds when the fragment was built through
        // newInstance.
        channel = getArguments().getString("channel");
        title = getArguments().getString("title");

        // Cached for onCreateView and the click listeners. The cast requires the host to be an
        // AppCompatActivity.
        activity = (AppCompatActivity) getActivity();

        Intent intent = new Intent(activity, PlayService.class);

        // MainActivity brings a tab's fragment back, so each creation polls with a new timer.
        mTimer = new Timer();
        requestQueue = App.getRequestQueue(activity);
        authentication = AuthenticationManager.newInstance(activity);

        // BIND_AUTO_CREATE starts PlayService if it is not running. The connection is answered
        // asynchronously, after this method returns.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        rotate.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void onDestroy() {
        // Unbinding reports no disconnection, so the polling stops here.
        mTimer.cancel();
        getActivity().unbindService(connection);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.fragment_content, container, false);

        if (activity != null) {
            Toolbar actionbar = root.findViewById(R.id.actionbar);
            // The fragment's toolbar becomes the activity's action bar, so the menu inflated later
            // lands in it.
            activity.setSupportActionBar(actionbar);

            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Uses the child fragment manager because the pages are nested inside this fragment.
            adapter = new ContentPagerAdapter(getChildFragmentManager(), views);

            TabLayout tabbar = root.findViewById(R.id.tabbar);
            ViewPager viewPager = root.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);
            // Tabs take their labels from getPageTitle and follow the pager's position.
            tabbar.setupWithViewPager(viewPager);

            View fab = root.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DetailsActivity writes the "uri" key when an audio item is played, so its
                    // presence means something has been started before.
                    SharedPreferences preferences = activity.getSharedPreferences(
                            AppUtil.SHARED_PREFERENCES_PLAYING, Context.MODE_PRIVATE);
                    String uri = preferences.getString("uri", null);
                    if (uri == null) {
                        Toast.makeText(activity,
                                R.string.text_no_play, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(view.getContext(), PlayActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // Only anonymous users are sent to the account screen. For signed-in users a tap does
            // nothing.
            root.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (authentication.isAnonymous()) {
                        Intent intent = new Intent(activity, AccountActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // The category URL is the root string followed by the categories path formatted with
            // this channel.
            requestQueue.add(VolleyUtil.createAuthRequest(activity, getString(R.string.url_root)
                    + getString(R.string.url_categories, channel),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // One null placeholder per category. Pages are created later in
                            // getItem. A missing "categories" key leaves nothing added, and the
                            // pager keeps its empty list.
                            JSONArray result = response.optJSONArray("categories");
                            if (result != null) {
                                categories = result;
                                for (int i = 0; i < categories.length(); i++)
                                    views.add(null);
                                adapter.addAll(views);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures go to the shared error handler and leave the pager empty.
                            AppUtil.handleError(activity, error);
                        }
                    }
            ));
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_content, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        try {
            // Looks up the platform's magnifier view by name to swap in the app's icon. If the id
            // resolves to 0, the view is null and the exception is swallowed, leaving the default
            // icon.
            int searchImgId = searchView.getContext().getResources().getIdentifier(
                    "android:id/search_mag_icon", null, null);
            ImageView v = searchView.findViewById(searchImgId);
            v.setImageResource(R.mipmap.ic_action_search_24dp);
        } catch (Exception ignored) {}
        // Keeps the search field expanded in the toolbar instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.text_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submitted query opens SearchActivity with the channel and keyword.
                // Returning false leaves SearchView's own submit handling in place.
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

    /**
     * Pages come from the shared views list, while the count and titles come from categories. The
     * response handler keeps the two in step by adding one placeholder per category.
     */
    private class ContentPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> views;

        ContentPagerAdapter(FragmentManager fm, List<Fragment> views) {
            super(fm);
            this.views = views;
        }

        /**
         * Replaces the list reference and asks the pager to recount. Here the list passed is the
         * same object already held.
         */
        void addAll(List<Fragment> views) {
            this.views = views;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Uses the category count rather than the list size, so the two must match.
            return categories.length();
        }

        @Override
        public Fragment getItem(int position) {
            // The first request for a position creates a ListContent for that category's id and
            // stores it in the slot, and later requests return the stored page. A slot whose entry
            // is not a JSON object stays null.
            if (views.get(position) == null) {
                JSONObject category = categories.optJSONObject(position);

                if (category != null) {
                    views.set(position, ListContent.newInstance(
                            channel, category.optString("id")));
                }
            }
            return views.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An entry {"name":"News"} gives the tab "News". A non-object entry, or one without
            // "name", gives an empty label.
            JSONObject category = categories.optJSONObject(position);
            if (category == null)
                return "";
            else
                return category.optString("name");
        }
    }
}
