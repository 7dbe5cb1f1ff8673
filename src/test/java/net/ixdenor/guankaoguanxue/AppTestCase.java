package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.ixdenor.guankaoguanxue.util.AuthenticationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

/**
 * Starts the server replacement once, gives every test a fresh AuthenticationManager, and waits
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
        // the system's part: binding PlayService hands over its binder
        playService = Robolectric.setupService(PlayService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), playService.onBind(null));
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

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
