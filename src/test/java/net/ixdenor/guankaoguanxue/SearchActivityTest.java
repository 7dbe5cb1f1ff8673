/*
 * Searches the course channel for 报关 as a signed-in user and checks the first result and that at
 * least three were found. It then has six new matching questions asked on the server and pulls to
 * refresh twice. The list must grow by exactly six with the newest on top. Every row's discipline
 * label must equal its item's discipline, including rows that are bound again as the list scrolls.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

public class SearchActivityTest extends AppTestCase {

    @Test
    public void findsMatchingArticlesAndRefreshAddsNewerOnes() throws Exception {
        signInUser();
        Intent intent = new Intent().putExtra("channel", "course").putExtra("keyword", "报关");
        SearchActivity search = start(SearchActivity.class, intent);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        ListContentAdapter adapter = (ListContentAdapter) list.getAdapter();
        int found = adapter.getItemCount();
        assertEquals("报关单的申报日期怎么填？", adapter.getItems().get(0).optString("title"));
        // At least three matches are expected, and found keeps the exact count that the later sum
        // is checked against.
        assertEquals(true, found >= 3);

        String[] asked = {"报关员证还要考吗", "报关要带哪些单证", "报关单号在哪里查", "报关时限是多久", "报关费用怎么算", "报关能否撤回"};
        for (String title : asked) {
            ask(title);
        }
        SwipeRefreshLayout swipe = search.findViewById(R.id.swipeRefreshLayout);
        for (int refreshes = 0; refreshes < 2; refreshes++) {   // the second finds nothing newer
            refresh(swipe);
            waitFor(() -> !swipe.isRefreshing());
        }
        // The sum only holds if the second refresh adds nothing. A refresh that added duplicates
        // would push the count past found plus 6.
        assertEquals(found + asked.length, adapter.getItemCount());
        // The last question asked is the newest, so it must head the list.
        assertEquals(asked[asked.length - 1], adapter.getItems().get(0).optString("title"));
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {   // up from the end, through reused rows: the new questions have no tag
            assertEquals(adapter.getItems().get(i).optString("discipline"), text(row(list, i), R.id.discipline));
        }
    }
}
