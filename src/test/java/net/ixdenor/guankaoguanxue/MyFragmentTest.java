/*
 * Exercises the fifth bottom tab for a signed-in user, for an anonymous user, for avatar upload,
 * and for the cache, discovery, about and update rows. Each test signs in, opens the tab through
 * myTab, clicks rows, and then checks the intent taken from nextStarted, the latest toast, or what
 * the test server recorded. The VIP test delivers the payment result and switches away from the
 * tab while holding the server object's monitor. It then returns to tab 4, where the renewed state
 * must show.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

public class MyFragmentTest extends AppTestCase {

    /**
     * Index 4 is the fifth tab. The wait on my_vip is needed because the tab's views are only
     * found once its fragment has been attached.
     */
    private static MainActivity myTab() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ((BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(4);
        waitFor(() -> main.findViewById(R.id.my_vip) != null);
        return main;
    }

    @Test
    public void showsTheUserAndRenewsVipAfterPayment() throws Exception {
        String username = signInUser();
        MainActivity main = myTab();
        assertEquals(authentication().getDisplayName(), text(main, R.id.displayName));
        assertEquals(main.getString(R.string.pref_my_vip), text(main, R.id.my_vip_title));

        main.findViewById(R.id.my_vip).performClick();
        Intent payment = nextStarted(main);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The server already holds the new expiry date when the payment result arrives, so any
        // profile reload that follows sees 2027-12-31.
        server.makeVip(username, "2027-12-31");
        synchronized (server) {   // the profile comes after the user has left the tab and come back
            shadowOf(main).receiveResult(payment, Activity.RESULT_OK, null);
            ((BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(0);
            // Idling the main looper runs the posted result handling and the tab switch while the
            // monitor is still held.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored authentication is polled instead of the views, because the fifth tab is not
        // on screen at this point.
        waitFor(() -> authentication().isVip());
        ((BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(4);
        waitFor(() -> main.findViewById(R.id.my_vip) != null
                && text(main, R.id.my_vip_title).equals(main.getString(R.string.pref_my_payment)));
        assertEquals(main.getString(R.string.pref_my_payment_summary, "2027-12-31"), text(main, R.id.my_vip_summary));
        // After the renewal, the display name is drawn in the accent colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), ((TextView) main.findViewById(R.id.displayName)).getCurrentTextColor());

        // The array order sets the expected fragment extra: history gets 0, favorite gets 1 and
        // download gets 2, which is the loop index.
        int[] rows = {R.id.history, R.id.favorite, R.id.download};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent user = nextStarted(main);
            assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
            assertEquals(i, user.getIntExtra("fragment", -1));
        }

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertEquals(main.getString(R.string.text_login_click), text(main, R.id.displayName));
        assertTrue(authentication().isAnonymous());
        // Logging out leaves an anonymous session that still carries a non-empty token.
        assertTrue(!authentication().getToken().isEmpty());
    }

    @Test
    public void anonymousUsersAreAskedToSignIn() throws Exception {
        signInAnonymous();
        MainActivity main = myTab();
        assertEquals(main.getString(R.string.text_login_click), text(main, R.id.displayName));
        main.findViewById(R.id.my_vip).performClick();
        // The VIP row toasts text_auth_msg, while the three list rows toast text_auth_message.
        // Each row is checked against its own string id.
        assertEquals(main.getString(R.string.text_auth_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(AccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Ends up holding the AccountActivity intent started by the last row, downloads, so the
        // sign-in result can be delivered to that request.
        Intent account = null;
        for (int row : new int[]{R.id.history, R.id.favorite, R.id.download}) {
            main.findViewById(row).performClick();
            assertEquals(main.getString(R.string.text_auth_message), ShadowToast.getTextOfLatestToast());
            account = nextStarted(main);
            assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        }

        signInUser();   // signed in on the screen that the downloads row opened
        // After RESULT_OK, the header is expected to show the newly signed-in user's name.
        shadowOf(main).receiveResult(account, Activity.RESULT_OK, null);
        assertEquals(authentication().getDisplayName(), text(main, R.id.displayName));
    }

    @Test
    public void uploadsTheChosenAvatar() throws Exception {
        signInUser();
        MainActivity main = myTab();
        main.findViewById(R.id.avatar).performClick();
        Intent pick = nextStarted(main);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The placeholder.png resource is copied to a temp file and returned as a file Uri, the
        // way a content picker's result would come back.
        File image = File.createTempFile("avatar", ".png");
        Files.copy(getClass().getResourceAsStream("/placeholder.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The upload finishes after the click has returned, so the test polls for the success
        // toast.
        waitFor(() -> main.getString(R.string.text_uploaded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cacheDiscoveryAboutAndUpdate() throws Exception {
        signInAnonymous();
        MainActivity main = myTab();
        // 1536 bytes are written into the cache directory so that the flush has something to
        // delete. Afterwards the summary must read 0B.
        Files.write(new File(main.getCacheDir(), "cached").toPath(), new byte[1536]);
        main.findViewById(R.id.my_flush).performClick();
        assertEquals("0B", text(main, R.id.my_flush_summary));

        main.findViewById(R.id.my_discovery).performClick();
        assertEquals(DiscoveryActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        main.findViewById(R.id.my_about).performClick();
        Intent about = nextStarted(main);
        // The about row opens AppServer.BASE plus about, titled with the row's own label.
        assertEquals(AppServer.BASE + "about", about.getDataString());
        assertEquals(main.getString(R.string.pref_my_about), about.getCharSequenceExtra("title").toString());

        main.findViewById(R.id.my_update).performClick();
        // The confirmation dialog only appears after the update check has answered, hence the
        // wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] download = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, because locals captured by
        // a lambda must be effectively final.
        waitFor(() -> (download[0] = nextStarted(main)) != null);
        assertEquals(AppServer.BASE + "downloads/guankaoguanxue-1.1.apk", download[0].getDataString());
    }
}
