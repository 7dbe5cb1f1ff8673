/*
 * Opens the discovery screen and checks that its grid is filled from the server's menu, that a
 * cell opens its link with its title, and that a padding cell opens nothing.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;

import server.AppServer;

public class DiscoveryActivityTest extends AppTestCase {

    @Test
    public void menuFillsTheGridAndCellsOpenTheirLinks() throws Exception {
        signInAnonymous();
        DiscoveryActivity discovery;
        synchronized (server) {   // the server answers once the screen is laid out, as on a device
            discovery = start(DiscoveryActivity.class, null);
        }
        GridView grid = discovery.findViewById(R.id.discovery_grid);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // 4 cells in 3 columns leave a second row with 1 cell, padded with 2 blanks for 6 in all.
        assertEquals(6, grid.getAdapter().getCount());   // 4 cells, the last row padded to 3 columns

        grid.performItemClick(null, 1, 1);
        Intent link = nextStarted(discovery);
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(AppServer.BASE + "tariff", link.getDataString());
        assertEquals("税率查询", link.getStringExtra("title"));

        // Position 5 is a padding cell, so no activity starts.
        grid.performItemClick(null, 5, 5);
        assertNull(nextStarted(discovery));
    }
}
