/*
 * Tests the three lists behind the user screen, chosen by the fragment extra. For history and
 * favorites, twelve articles are first read or favorited in order c1 to c12. pagesNewestFirst then
 * checks a first page of ten starting at c12, a second page of two ending at c1 after scrolling to
 * the end, and the counts reported through announced. The downloads list is built from
 * ShadowDownloads rows. An audio row opens DetailsActivity and a video row opens VideoActivity
 * with the article's API address.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.ixdenor.guankaoguanxue.util.AppUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.AppServer;

@Config(shadows = ShadowDownloads.class)
public class UserActivityTest extends AppTestCase {

    private static RecyclerView open(int fragment) throws Exception {
        UserActivity user = start(UserActivity.class, new Intent().putExtra("fragment", fragment));
        waitFor(() -> user.findViewById(R.id.recyclerView) != null);
        return user.findViewById(R.id.recyclerView);
    }

    /** The 12 articles c1..c12, newest first: a page of 10, the last two when scrolled to the end; each row told to the list. */
    private static void pagesNewestFirst(int fragment) throws Exception {
        RecyclerView list;
        int[] announced;
        // The list is opened and announced attached while the server object's monitor is held, so
        // the counter is in place before the first page is counted.
        synchronized (server) {
            list = open(fragment);
            // announced[0] holds the item count last reported for the adapter, which is expected
            // to be 10 and then 12.
            announced = announced(list.getAdapter());
        }
        ListContentAdapter adapter = (ListContentAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 10);
        assertEquals(10, announced[0]);
        assertEquals("c12", adapter.getItems().get(0).optString("id"));
        scrollToEnd(list);
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals(12, announced[0]);
        assertEquals("c1", adapter.getItems().get(11).optString("id"));
    }

    @Test
    public void historyListsReadArticlesNewestFirstAndPages() throws Exception {
        signInUser();
        // Each article is read in turn and waited on, so c12 is read last and comes first in the
        // history.
        for (int i = 1; i <= 12; i++) {
            DetailsActivity details = start(DetailsActivity.class, article("c" + i, "article"));
            waitFor(() -> details.findViewById(R.id.article).getVisibility() == View.VISIBLE);
        }
        pagesNewestFirst(MyFragment.FRAGMENT_HISTORY);
    }

    @Test
    public void favoritesListsFavoritedArticlesNewestFirstAndPages() throws Exception {
        signInUser();
        for (int i = 1; i <= 12; i++) {
            String url = AppServer.BASE + "api/favorites/c" + i;
            boolean[] done = new boolean[1];
            // Each favorite call runs on its own thread and is awaited before the next starts, so
            // the favorites are stored in order c1 to c12. done records whether the call returned
            // non-null.
            new Thread(() -> done[0] = AppUtil.favorite(RuntimeEnvironment.getApplication(), url, true) != null).start();
            waitFor(() -> done[0]);
        }
        pagesNewestFirst(MyFragment.FRAGMENT_FAVORITE);
    }

    @Test
    public void downloadsOpenTheirArticleOrVideo() throws Exception {
        signInUser();
        ShadowDownloads.add("c14", "归类口诀音频", "audio/mpeg", DownloadManager.STATUS_SUCCESSFUL, "file:///sdcard/c14.mp3");
        ShadowDownloads.add("c13", "报关实务视频精讲", "video/mp4", DownloadManager.STATUS_SUCCESSFUL, "file:///sdcard/c13.mp4");
        RecyclerView list = open(MyFragment.FRAGMENT_DOWNLOAD);
        // Exactly two rows, one per add, since both downloads are successful.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("归类口诀音频", text(first, R.id.title));
        // The 2048 bytes that every ShadowDownloads row reports are shown as 2.00KB.
        assertEquals("2.00KB", text(first, R.id.author));
        first.performClick();
        UserActivity user = (UserActivity) list.getContext();
        assertEquals(DetailsActivity.class.getName(), nextStarted(user).getComponent().getClassName());
        row(list, 1).performClick();
        Intent video = nextStarted(user);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The video row passes the article's API address, not the local file, to VideoActivity.
        assertEquals(AppServer.BASE + "api/articles/c13", video.getDataString());
    }
}
