/*
 * Checks that the link screen puts the intent's title extra on its toolbar and loads the intent's
 * data URL into its web view, reading the loaded URL back through the Robolectric shadow.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;

import server.AppServer;

public class LinkActivityTest extends AppTestCase {

    @Test
    public void showsThePageUnderItsTitle() throws Exception {
        Intent intent = new Intent().setData(Uri.parse(AppServer.BASE + "terms")).putExtra("title", "服务条款");
        LinkActivity link = start(LinkActivity.class, intent);
        assertEquals("服务条款", ((Toolbar) link.findViewById(R.id.actionbar)).getTitle());
        assertEquals(AppServer.BASE + "terms", shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
