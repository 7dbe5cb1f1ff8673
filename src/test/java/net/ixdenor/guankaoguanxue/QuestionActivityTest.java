/*
 * Opens question articles through open, which waits until the article view becomes visible. It
 * then checks what the server filled in: title, author, summary, the answer block with its
 * contributor and title, and the comments and related sections. It also checks the like action.
 * Question q1 has an answer and q2 has none, so the answer view is VISIBLE for the first and GONE
 * for the second.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class QuestionActivityTest extends AppTestCase {

    private static QuestionActivity open(String id) throws Exception {
        QuestionActivity question = start(QuestionActivity.class, article(id, "question"));
        waitFor(() -> question.findViewById(R.id.article).getVisibility() == View.VISIBLE);
        return question;
    }

    @Test
    public void showsTheQuestionWithItsAnswer() throws Exception {
        signInAnonymous();
        QuestionActivity question = open("q1");
        assertEquals("商品归类有争议怎么办？", text(question, R.id.title));
        assertEquals("考生小王", text(question, R.id.author));
        // Summary and content are checked with contains, matching one phrase inside the text that
        // loaded returns.
        assertTrue(loaded(question, R.id.summary).contains("同一商品两个税号"));
        assertEquals(View.VISIBLE, question.findViewById(R.id.answer).getVisibility());
        assertEquals("李老师", text(question, R.id.answerContributor));
        assertEquals("报关讲师", text(question, R.id.answerTitle));
        assertTrue(loaded(question, R.id.content).contains("具体列名优先"));
        // The comments and related sections appear after the article itself, so the test waits for
        // both titles before counting the single comment.
        waitFor(() -> question.findViewById(R.id.commentsTitle).getVisibility() == View.VISIBLE
                && question.findViewById(R.id.relatedTitle).getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) question.findViewById(R.id.comments)).getAdapter().getItemCount());

        likeOnce(question);
    }

    @Test
    public void anUnansweredQuestionHasNoAnswerBlock() throws Exception {
        signInAnonymous();
        assertEquals(View.GONE, open("q2").findViewById(R.id.answer).getVisibility());
    }
}
