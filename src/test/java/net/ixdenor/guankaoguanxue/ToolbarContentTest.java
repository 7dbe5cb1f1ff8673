/*
 * Tests the toolbar of the detail screen for article c2. open returns the toolbar and passes the
 * started activity back through a one-element array. icon reads the resource id a menu icon was
 * created from, which lets the star's state be compared. Anonymous users get a sign-in toast and
 * AccountActivity from the comment and favorite items, while the comment hint still opens
 * CommentsActivity in post mode. A signed-in user toggles the favorite on the server and the star
 * follows it. The share board lists four targets and reports WeChat as not installed.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ToolbarContentTest extends AppTestCase {

    /**
     * The caller's array receives the activity because the method already returns the toolbar.
     */
    private static Toolbar open(DetailsActivity[] details) throws Exception {
        details[0] = start(DetailsActivity.class, article("c2", "article"));
        // The toolbar is only found once the layout is set, so the test waits for it before
        // returning.
        waitFor(() -> details[0].findViewById(R.id.toolbar) != null);
        return details[0].findViewById(R.id.toolbar);
    }

    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void anonymousUsersAreAskedToSignIn() throws Exception {
        signInAnonymous();
        DetailsActivity[] details = new DetailsActivity[1];
        Toolbar toolbar = open(details);
        for (int item : new int[]{R.id.toolbar_comment, R.id.toolbar_favorite}) {
            toolbar.getMenu().performIdentifierAction(item, 0);
            assertEquals(details[0].getString(R.string.text_auth_message), ShadowToast.getTextOfLatestToast());
            assertEquals(AccountActivity.class.getName(), nextStarted(details[0]).getComponent().getClassName());
        }
        details[0].findViewById(R.id.commentHint).performClick();
        Intent comments = nextStarted(details[0]);
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The hint opens comments with post true and the article id even for an anonymous user.
        // For a signed-in user, the toolbar's comment item sends post false.
        assertTrue(comments.getBooleanExtra("post", false));
        assertEquals("c2", comments.getStringExtra("id"));
    }

    @Test
    public void favoriteTogglesOnTheServerAndTheStarFollows() throws Exception {
        String username = signInUser();
        DetailsActivity[] details = new DetailsActivity[1];
        Toolbar toolbar = open(details);
        MenuItem favorite = toolbar.getMenu().findItem(R.id.toolbar_favorite);
        assertEquals(R.mipmap.ic_action_star_24dp, icon(favorite));
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_favorite, 0);
        // The icon changes only after the server round trip, so the test waits for it before
        // checking the server's record.
        waitFor(() -> icon(favorite) == R.mipmap.ic_action_star_filled_24dp);
        assertTrue(server.isFavorite(username, "c2"));
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_favorite, 0);
        waitFor(() -> icon(favorite) == R.mipmap.ic_action_star_24dp);
        assertFalse(server.isFavorite(username, "c2"));

        toolbar.getMenu().performIdentifierAction(R.id.toolbar_comment, 0);
        Intent comments = nextStarted(details[0]);
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertFalse(comments.getBooleanExtra("post", true));
    }

    @Test
    public void shareBoardTellsThatWeChatIsMissing() throws Exception {
        signInAnonymous();
        DetailsActivity[] details = new DetailsActivity[1];
        open(details).getMenu().performIdentifierAction(R.id.toolbar_share, 0);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // Four targets, with WeChat at index 1. Clicking it must toast that WeChat is not
        // installed.
        assertEquals(4, board.getListView().getAdapter().getCount());
        assertEquals("微信", board.getListView().getAdapter().getItem(1));
        shadowOf(board).clickOnItem(1);
        assertEquals(details[0].getString(R.string.text_share_not_installed, "微信"), ShadowToast.getTextOfLatestToast());
    }
}
