/*
 * Opens the details screen for several content types and checks what it shows: header fields,
 * summary and body pages, tags, related items, nested comments and the like action. It also checks
 * protected content withheld from readers without VIP and an audio block that starts the player or
 * refuses to. The last test builds and destroys screens repeatedly and checks that the number of
 * request threads stays bounded.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import net.ixdenor.guankaoguanxue.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class DetailsActivityTest extends AppTestCase {

    /**
     * The screen is ready once the article view is visible; every field is read only after that.
     */
    private static DetailsActivity open(String id, String type) throws Exception {
        DetailsActivity details = start(DetailsActivity.class, article(id, type));
        waitFor(() -> details.findViewById(R.id.article).getVisibility() == View.VISIBLE);
        return details;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showsTheArticleAndLikesIt() throws Exception {
        signInAnonymous();
        DetailsActivity details = open("c1", "article");
        assertEquals("报关单填制规范", text(details, R.id.title));
        assertEquals("关学编辑部", text(details, R.id.author));
        assertEquals("2026-11-01", text(details, R.id.published));
        assertTrue(loaded(details, R.id.summary).contains("本课梳理考试要点"));
        assertTrue(loaded(details, R.id.content).contains("完整讲解"));
        assertEquals(16, ((WebView) details.findViewById(R.id.summary)).getSettings().getDefaultFontSize());   // 16sp
        // This article is not protected and offers no download, so both views stay hidden.
        assertEquals(View.GONE, details.findViewById(R.id.isProtected).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.download).getVisibility());
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.tags)).getAdapter().getItemCount());
        // Related items and comments arrive in separate answers after the article, so each is
        // waited for.
        waitFor(() -> ((RecyclerView) details.findViewById(R.id.related)).getAdapter().getItemCount() == 5);
        RecyclerView comments = details.findViewById(R.id.comments);
        waitFor(() -> comments.getAdapter().getItemCount() == 2);
        assertEquals(1, ((RecyclerView) row(comments, 1).findViewById(R.id.replies)).getAdapter().getItemCount());
        // The toolbar fragment appears after loading, and liking is tried only once it is there.
        waitFor(() -> details.getSupportFragmentManager().findFragmentById(R.id.toolbarContainer) instanceof ToolbarContent);

        likeOnce(details);
    }

    @Test
    public void protectedContentIsWithheldFromNonVipReaders() throws Exception {
        signInAnonymous();
        DetailsActivity details = open("c3", "article");
        assertEquals(View.VISIBLE, details.findViewById(R.id.isProtected).getVisibility());
        // For a reader without VIP the body page is never loaded, so loaded gives null.
        assertNull(loaded(details, R.id.content));

        // VIP is set on the server and in the local authentication, and the screen is opened again
        // so it reads both.
        String username = signInUser();
        server.makeVip(username, "2027-12-31");
        authentication().setVip(true);
        details = open("c3", "article");
        assertEquals(View.GONE, details.findViewById(R.id.isProtected).getVisibility());
        assertTrue(loaded(details, R.id.content).contains("完整讲解"));
    }

    @Test
    public void audioBlockOpensThePlayer() throws Exception {
        signInAnonymous();
        DetailsActivity details = open("c14", "audio");
        assertEquals("归类口诀音频", text(details, R.id.audioTitle));
        assertEquals("12:30", text(details, R.id.audioDuration));
        details.findViewById(R.id.audio).performClick();
        Intent play = nextStarted(details);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Starting the player also stores the article's URI under uri in the playing preferences.
        assertEquals(details.getIntent().getDataString(), details.getSharedPreferences(
                AppUtil.SHARED_PREFERENCES_PLAYING, Context.MODE_PRIVATE).getString("uri", null));

        // k3 is audio the reader may not play: the tap starts nothing and shows the protected
        // message.
        DetailsActivity locked = open("k3", "audio");
        locked.findViewById(R.id.audio).performClick();
        assertNull(nextStarted(locked));
        assertEquals(locked.getString(R.string.text_protected_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArticleThatComesAfterTheUserLeftIsThereOnReturn() throws Exception {
        signInAnonymous();
        leaveAndReturn(DetailsActivity.class, article("c1", "article"));
    }

    @Test
    public void screensLeaveNoRequestThreadsBehind() throws Exception {
        signInUser();
        open("c1", "article");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) main.get().findViewById(R.id.navigation_bar)).selectTab(2);   // its avatar on each return
        settle();
        // Threads whose names begin with Thread- are counted after settling, as the baseline.
        int volley = threads("Thread-");
        // Each of the three rounds resumes main and then creates and destroys a details and a
        // question screen.
        for (int i = 0; i < 3; i++) {
            main.pause().resume();
            ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, article("c1", "article")).setup();
            ActivityController<QuestionActivity> question = Robolectric.buildActivity(QuestionActivity.class, article("q1", "question")).setup();
            settle();
            details.pause().stop().destroy();
            question.pause().stop().destroy();
        }
        // Fewer than 5 new threads are allowed; if each of the two screens left one thread per
        // round, that would be 6 and fail.
        assertTrue(threads("Thread-") < volley + 5);
    }
}
