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
        assertEquals(true, found >= 3);

        ask("报关单号在哪里查");
        refresh((SwipeRefreshLayout) search.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> adapter.getItemCount() == found + 1);
        assertEquals("报关单号在哪里查", adapter.getItems().get(0).optString("title"));
    }
}
