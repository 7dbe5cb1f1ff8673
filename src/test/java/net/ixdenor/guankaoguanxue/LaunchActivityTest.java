/*
 * Runs the launch screen until it finishes and checks that it opens MainActivity and leaves a
 * usable token. Without a token it obtains an anonymous one, a stored token is kept, and a refused
 * one is replaced. The main intent's extras carry the host's display options and are both true
 * when the host sends none or cannot be reached.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServer;

public class LaunchActivityTest extends AppTestCase {

    private Intent launch() throws Exception {
        final LaunchActivity activity = start(LaunchActivity.class, null);
        // The activity finishes itself after starting main, so waiting for that ensures the start
        // has already happened.
        waitFor(() -> activity.isFinishing());
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void withoutTokenGetsAnAnonymousTokenAndOpensMain() throws Exception {
        Intent main = launch();
        assertFalse(authentication().getToken().isEmpty());
        assertTrue(authentication().isAnonymous());
        assertTrue(main.getBooleanExtra("showCourseChannel", false));
    }

    @Test
    public void storedTokenIsCheckedAtTheHost() throws Exception {
        signInAnonymous();
        String token = authentication().getToken();
        Intent main = launch();
        assertEquals(token, authentication().getToken());
        assertTrue(main.getBooleanExtra("showPlayButton", false));
    }

    @Test
    public void hostWithoutOptionsOpensMainWithBoth() throws Exception {
        signInAnonymous();
        // setAndroid returns the previous options, which finally restores so later tests see them.
        JSONObject options = server.setAndroid(null);
        try {
            Intent main = launch();
            assertTrue(main.getBooleanExtra("showCourseChannel", false));
            assertTrue(main.getBooleanExtra("showPlayButton", false));
        } finally {
            server.setAndroid(options);
        }
    }

    @Test
    public void lostConnectionStillOpensMain() throws Exception {
        signInAnonymous();
        // The stopped server is replaced in finally by a new one, reassigned to the shared field
        // and started.
        server.stop();
        try {
            assertTrue(launch().getBooleanExtra("showCourseChannel", false));
        } finally {
            server = new AppServer();
            server.start();
        }
    }

    @Test
    public void refusedTokenIsReplaced() throws Exception {
        // A token the host refuses.
        authentication().signIn("unknown");
        launch();
        assertNotEquals("unknown", authentication().getToken());
    }
}
