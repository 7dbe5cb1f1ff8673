/*
 * Drives the main screen. The first test selects each bottom navigation tab and checks which
 * fragment class fills the container. It also compares timer thread counts taken before and after
 * the tab switching, to check that leaving a channel stops its timer. The second test checks the
 * Back dialog: the negative button keeps the activity running and the positive button finishes it.
 * Both tests sign in anonymously before starting MainActivity.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

    @Test
    public void fiveTabsShowTheirFragments() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        BottomNavigationBar navbar = main.findViewById(R.id.navigation_bar);
        // Counted after the activity has started, so the course tab's own timer is already in the
        // baseline. The final wait therefore expects no more timers than this, not fewer.
        int timers = threads("Timer-");   // the course tab's spin timer among them
        // Indexed by tab position rather than by loop step. Tabs 0, 1 and 3 all expect
        // ContentFragment, so the sixth step, which is tab 0 again, expects ContentFragment too.
        Class<?>[] fragments = {ContentFragment.class, ContentFragment.class, AnswerFragment.class, ContentFragment.class, MyFragment.class};
        // the last goes back to the course tab, whose fragment is reused
        int[] tabs = {0, 1, 2, 3, 4, 0};
        for (int tab : tabs) {
            navbar.selectTab(tab);
            // The fragment can land in the container after selectTab returns, so the test waits
            // for it before reading its class. Reading straight away could dereference null.
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
            assertEquals(fragments[tab], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        waitFor(() -> threads("Timer-") <= timers);   // each channel left stopped its timer
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button's minimize label shows this is the exit dialog and not some other
        // dialog.
        assertEquals(main.getString(R.string.minimize), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        // The negative button only closes the dialog. Finishing comes from the positive button in
        // the second dialog below.
        assertTrue(!main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing());
    }
}
