/*
 * Drives the content lists of the main screen: a channel's category tabs, pull-to-refresh for
 * newer articles, paging in older ones at the end of the list, row taps that open the screen for
 * each row type, and rebinding of recycled rows. Articles published to the test server during a
 * test must appear at the top after a refresh, and paging stops once the server returns an empty
 * page. Adapter notifications are counted through announced, so a test checks that the list was
 * told of every row, not only that the adapter's data grew.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServer;

public class ContentFragmentTest extends AppTestCase {

    @Test
    public void channelListsItsCategoriesAndPagesOlderArticles() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tabbar);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first channel has two categories; its first page holds ten articles, with c12 first
        // and c3 last.
        waitFor(() -> tabs.getTabCount() == 2 && list.getAdapter().getItemCount() == 10);
        assertEquals("报关基础", tabs.getTabAt(0).getText());
        assertEquals("实务操作", tabs.getTabAt(1).getText());
        ListContentAdapter adapter = (ListContentAdapter) list.getAdapter();
        assertEquals("c12", adapter.getItems().get(0).optString("id"));
        assertEquals("c3", adapter.getItems().get(9).optString("id"));
        int[] announced = announced(adapter);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // Both articles are published after the first page loaded, so a refresh must put them
        // above the old top row, the later one first, as the shown titles check.
        server.publish("c16", "course", "1", "报关新规解读");
        server.publish("c17", "course", "1", "归类新规解读");
        refresh(swipe);
        waitFor(() -> adapter.getItemCount() == 12);
        // 10 + 2 = 12, and the count told to the list matches the adapter's count.
        assertEquals(12, announced[0]);
        String[] shown = {"归类新规解读", "报关新规解读", "转关运输", "加工贸易手册"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], text(row(list, i), R.id.title));
        }
        // After the refresh row 1 is c16; tapping it opens DetailsActivity with the article's API
        // URI as data.
        row(list, 1).performClick();
        Intent details = nextStarted(main);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(AppServer.BASE + "api/articles/c16", details.getDataString());

        // Reaching the end asks for the next older page, which adds 2 rows here (12 + 2 = 14), the
        // last being c1.
        scrollToEnd(list);
        waitFor(() -> adapter.getItemCount() == 14);
        assertEquals(14, announced[0]);
        assertEquals("c1", adapter.getItems().get(13).optString("id"));
        scrollToEnd(list);   // the end of the list: an empty page, nothing more is asked
        waitFor(() -> true);
        assertEquals(14, adapter.getItemCount());
        for (int i = 0; i < 14; i++) {   // rows reused while scrolling: each shows its own 免费 and discipline
            View row = row(list, i);
            // A protected row hides the free label with INVISIBLE, which keeps its space, while a
            // null discipline removes that view entirely with GONE.
            assertEquals(adapter.getItems().get(i).optBoolean("isProtected") ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.free).getVisibility());
            assertEquals(adapter.getItems().get(i).isNull("discipline") ? View.GONE : View.VISIBLE, row.findViewById(R.id.discipline).getVisibility());
        }

        refresh(swipe);   // nothing newer than the top row
        // The wait is on the refresh spinner rather than on a count, because the count must stay
        // at 14.
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(14, adapter.getItemCount());
    }

    @Test
    public void rowsOpenTheScreenOfTheirType() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        ((com.ashokvarma.bottomnavigation.BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(1);
        waitFor(() -> main.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        row(list, 0).performClick();   // k2, a link
        Intent link = nextStarted(main);
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        // A link row opens LinkActivity with its target URL as data, not an article URI.
        assertEquals(AppServer.BASE + "guide", link.getDataString());
        row(list, 1).performClick();   // k1, an article
        assertEquals(DetailsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /**
     * commitNow adds the fragment synchronously, so its views exist as soon as this returns.
     */
    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = plainScreen();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void everyRowOfTheFirstPageIsToldToTheList() throws Exception {
        signInAnonymous();
        RecyclerView list;
        int[] announced;
        // As in the comments test, holding the server's lock while the fragment is created lets
        // announced attach before the first page arrives.
        synchronized (server) {
            list = host(ListContent.newInstance("course", "1")).findViewById(R.id.recyclerView);
            announced = announced(list.getAdapter());
        }
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(10, announced[0]);
    }

    @Test
    public void aChannelWithoutCategoriesShowsNoTabs() throws Exception {
        signInAnonymous();
        AppCompatActivity host = host(ContentFragment.newInstance("none", "无"));
        // The tab count is read only after settling, once the channel's request has had its
        // answer.
        settle();
        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(0);
        assertEquals(0, ((TabLayout) host.findViewById(R.id.tabbar)).getTabCount());
    }

    /** Whether the row shows a picture, once the loader's batched answers (held 100 ms) are out. */
    private static boolean pictured(RecyclerView.ViewHolder row) {
        // Advancing the main looper by 100 ms releases the batched answers; only a bitmap drawable
        // with a bitmap counts, so a placeholder or cleared image reads false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Drawable picture = ((ImageView) row.itemView.findViewById(R.id.image)).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
    }

    @Test
    public void reusedRowsShowOnlyTheirOwnPicture() throws Exception {
        signInAnonymous();
        AppCompatActivity host = plainScreen();
        // Two question rows, only the first with an avatar; two holders are bound to row 0, then
        // one is rebound to row 1 before the avatar arrives.
        ListContentAdapter questions = new ListContentAdapter(host, Arrays.asList(
                new JSONObject().put("type", "question").put("avatar", AppServer.BASE + "avatars/13800000001"),
                new JSONObject().put("type", "question")), R.layout.content_answer_item);
        ListContentAdapter.ViewHolder row = questions.onCreateViewHolder(new FrameLayout(host), 0);
        ListContentAdapter.ViewHolder other = questions.onCreateViewHolder(new FrameLayout(host), 0);
        questions.onBindViewHolder(row, 0);
        questions.onBindViewHolder(other, 0);
        questions.onBindViewHolder(row, 1);   // reused before the avatar came
        // The holder still on row 0 gets the avatar, while the rebound holder must not take the
        // late answer meant for its old item.
        waitFor(() -> pictured(other));
        assertFalse(pictured(row));

        ListContentAdapter articles = new ListContentAdapter(host, Arrays.asList(
                new JSONObject().put("type", "article").put("image", AppServer.BASE + "images/c1.png"),
                new JSONObject().put("type", "article")), R.layout.content_list_item);
        ListContentAdapter.ViewHolder article = articles.onCreateViewHolder(new FrameLayout(host), 0);
        articles.onBindViewHolder(article, 0);
        // The article row is measured at a fixed width of 720 px and laid out before its picture
        // is awaited.
        article.view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        article.view.layout(0, 0, article.view.getMeasuredWidth(), article.view.getMeasuredHeight());
        waitFor(() -> pictured(article));
        // Rebinding to an article without an image must clear the picture the row already shows.
        articles.onBindViewHolder(article, 1);
        assertFalse(pictured(article));
    }
}
