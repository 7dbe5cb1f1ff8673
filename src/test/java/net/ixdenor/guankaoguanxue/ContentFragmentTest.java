package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import server.AppServer;

public class ContentFragmentTest extends AppTestCase {

    @Test
    public void channelListsItsCategoriesAndPagesOlderArticles() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tabbar);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> tabs.getTabCount() == 2 && list.getAdapter().getItemCount() == 10);
        assertEquals("报关基础", tabs.getTabAt(0).getText());
        assertEquals("实务操作", tabs.getTabAt(1).getText());
        ListContentAdapter adapter = (ListContentAdapter) list.getAdapter();
        assertEquals("c12", adapter.getItems().get(0).optString("id"));
        assertEquals("c3", adapter.getItems().get(9).optString("id"));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        server.publish("c16", "course", "1", "报关新规解读");
        server.publish("c17", "course", "1", "归类新规解读");
        refresh(swipe);
        waitFor(() -> adapter.getItemCount() == 12);
        String[] shown = {"归类新规解读", "报关新规解读", "转关运输", "加工贸易手册"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], text(row(list, i), R.id.title));
        }
        row(list, 1).performClick();
        Intent details = nextStarted(main);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(AppServer.BASE + "api/articles/c16", details.getDataString());

        scrollToEnd(list);
        waitFor(() -> adapter.getItemCount() == 14);
        assertEquals("c1", adapter.getItems().get(13).optString("id"));
        scrollToEnd(list);   // the end of the list: an empty page, nothing more is asked
        waitFor(() -> true);
        assertEquals(14, adapter.getItemCount());
        for (int i = 0; i < 14; i++) {   // rows reused while scrolling: each shows its own 免费 and discipline
            View row = row(list, i);
            assertEquals(adapter.getItems().get(i).optBoolean("isProtected") ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.free).getVisibility());
            assertEquals(adapter.getItems().get(i).isNull("discipline") ? View.GONE : View.VISIBLE, row.findViewById(R.id.discipline).getVisibility());
        }

        refresh(swipe);   // nothing newer than the top row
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
        assertEquals(AppServer.BASE + "guide", link.getDataString());
        row(list, 1).performClick();   // k1, an article
        assertEquals(DetailsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
