/*
 * Exercises the question tab of MainActivity, the bottom bar's third tab (index 2). The tests
 * cover asking from the floating button and seeing the question on return, sending anonymous users
 * to sign in, and telling the list about every row of each page. answerTab selects the tab and
 * waits until its list has at least two rows. Tests post questions through AppTestCase.ask and
 * read rows with row and text.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AnswerFragmentTest extends AppTestCase {

    private static RecyclerView answerTab(MainActivity main) throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(2);
        // Two rows are required because the first test records the titles of rows 0 and 1 as the
        // ones that must follow the new questions.
        waitFor(() -> main.findViewById(R.id.swipeRefreshLayout) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 2);
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void askedQuestionsAppearOnReturn() throws Exception {
        signInUser();
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = answerTab(main);
        ListContentAdapter adapter = (ListContentAdapter) list.getAdapter();
        int count = adapter.getItemCount();
        assertEquals("question", adapter.getItems().get(0).optString("type"));
        String[] before = {text(row(list, 0), R.id.title), text(row(list, 1), R.id.title)};
        // This question is posted after the list has loaded, so the list cannot show it until it
        // reloads.
        ask("进口许可证有效期多久？");   // another newer question, asked elsewhere

        main.findViewById(R.id.fab).performClick();
        Intent askIntent = nextStarted(main);
        assertEquals(AskActivity.class.getName(), askIntent.getComponent().getClassName());
        AskActivity ask = start(AskActivity.class, askIntent);
        ask.findViewById(R.id.post).performClick();   // no title: nothing is sent
        // Focus on the title, with the screen still open, proves the empty-title check ran.
        assertTrue(ask.findViewById(R.id.title).hasFocus());
        assertFalse(ask.isFinishing());
        ((EditText) ask.findViewById(R.id.title)).setText("原产地证书丢了怎么办？");
        ((EditText) ask.findViewById(R.id.content)).setText("补办需要多久？");
        ask.findViewById(R.id.post).performClick();
        waitFor(() -> ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        // This hands the AskActivity result back to MainActivity as a returning
        // startActivityForResult would, which should make the tab reload.
        shadowOf(main).receiveResult(askIntent, Activity.RESULT_OK, null);
        // Both new questions must arrive, newest first: the one asked here, then the other, then
        // the two rows seen before.
        waitFor(() -> adapter.getItemCount() == count + 2);
        String[] shown = {"原产地证书丢了怎么办？", "进口许可证有效期多久？", before[0], before[1]};
        for (int i = 0; i < shown.length; i++) {
            View row = row(list, i);
            assertEquals(shown[i], text(row, R.id.title));
            // Any "<" in a summary would mean markup reached the row unconverted.
            assertFalse(text(row, R.id.summary).contains("<"));   // summaries are plain text
        }
        row(list, 0).performClick();
        // Tapping a question row must open QuestionActivity.
        assertEquals(QuestionActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void anonymousUsersAreSentToSignInToAsk() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        answerTab(main);
        main.findViewById(R.id.fab).performClick();
        // For an anonymous user the button shows the sign-in message and opens AccountActivity
        // instead of AskActivity.
        assertEquals(main.getString(R.string.text_auth_message), ShadowToast.getTextOfLatestToast());
        assertEquals(AccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void everyRowOfAPageIsToldToTheList() throws Exception {
        signInUser();
        for (int i = 1; i <= 10; i++) {   // twelve questions with the two there: two pages
            ask("问题" + i);
        }
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list;
        int[] announced;
        // Holding the server's lock while the tab is selected and the observer registered keeps
        // the first page's answer from arriving before counting starts.
        synchronized (server) {
            ((BottomNavigationBar) main.findViewById(R.id.navigation_bar)).selectTab(2);
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.recyclerView);
            announced = announced(list.getAdapter());
        }
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // The first page holds 10 rows, and the observer must have been told of all of them.
        assertEquals(10, announced[0]);
        // Reaching the last row should load the second page. The announced count must then match
        // the adapter's total, so no inserted row went unreported.
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() > 10);
        assertEquals(list.getAdapter().getItemCount(), announced[0]);
    }
}
