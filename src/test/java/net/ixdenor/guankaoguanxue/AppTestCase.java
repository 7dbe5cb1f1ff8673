package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.ixdenor.guankaoguanxue.util.AuthenticationManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import server.AppServer;

/**
 * Starts the server replacement for each test class and stops it after, gives every test a fresh AuthenticationManager, and waits
 * for Volley's answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static AppServer server;
    protected PlayService playService;
    private static int users;

    @Before
    public void setUpServer() throws Exception {
        if (server == null) {
            server = new AppServer();
            server.start();
        }
        Field instance = AuthenticationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the system's part: binding PlayService hands over its binder; unbinding, as on a device, reports no disconnection
        playService = Robolectric.setupService(PlayService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), playService.onBind(null));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    protected AuthenticationManager authentication() {
        return AuthenticationManager.newInstance(RuntimeEnvironment.getApplication());
    }

    protected void signInAnonymous() {
        authentication().signIn(server.newToken(""));
    }

    /** Signs in a new user of the server; returns the user name. */
    protected String signInUser() throws Exception {
        String username = "1380000" + String.format("%04d", ++users);
        server.createUser(username, "secret", "用户" + users);
        authentication().signIn(server.newToken(username), null, username, "用户" + users, AppServer.BASE + "avatars/" + username, false, "");
        return username;
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * Counts the rows that the adapter tells its list of: its count now, then what it inserts less what it removes; a full
     * change counts again. Called inside synchronized (server), the answers of the requests made so far come after it.
     */
    protected static int[] announced(RecyclerView.Adapter<?> adapter) {
        int[] rows = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        return rows;
    }

    /** A screen of the app's theme with nothing in it, to host a fragment or an adapter's rows. */
    protected static AppCompatActivity plainScreen() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Live threads whose name starts with the prefix: "Timer-" for timers, "Thread-" for Volley's. */
    protected static int threads(String prefix) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /** Idles for a while, for answers that change nothing a test can wait for. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /**
     * Opens an article's screen and leaves it, its state saved, before the article comes; once it has come, returns to
     * the screen, which shows it with its toolbar.
     */
    protected static <T extends AppCompatActivity> ActivityController<T> leaveAndReturn(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller;
        synchronized (server) {
            controller = Robolectric.buildActivity(type, intent).setup();
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        T activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.article).getVisibility() == View.VISIBLE);
        controller.restart().resume();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.toolbarContainer) instanceof ToolbarContent);
        return controller;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
    protected static void scrollToEnd(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Method setScrollState = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        setScrollState.setAccessible(true);
        setScrollState.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        setScrollState.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    /** Pulls to refresh. */
    protected static void refresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Posts a question through AskActivity as the signed-in user. */
    protected static void ask(String title) throws Exception {
        AskActivity ask = start(AskActivity.class, null);
        ((EditText) ask.findViewById(R.id.title)).setText(title);
        ask.findViewById(R.id.post).performClick();
        waitFor(() -> ask.isFinishing());
    }

    protected static Intent article(String id, String type) {
        return new Intent().setData(Uri.parse(AppServer.BASE + "api/articles/" + id)).putExtra("id", id).putExtra("type", type);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the article's like and waits for its count to go up by one. */
    protected static void likeOnce(Activity activity) throws Exception {
        int likes = Integer.parseInt(text(activity, R.id.likes));
        activity.findViewById(R.id.like).performClick();
        waitFor(() -> text(activity, R.id.likes).equals(String.valueOf(likes + 1)));
    }

    /** What the web view was last given to show; null when nothing. */
    protected static String loaded(Activity activity, int id) {
        ShadowWebView.LoadData data = shadowOf((WebView) activity.findViewById(id)).getLastLoadData();
        return data == null ? null : data.data;
    }
}
