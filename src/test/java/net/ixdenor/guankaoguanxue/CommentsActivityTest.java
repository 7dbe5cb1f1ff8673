/*
 * Drives the comments screen against the test server: listing comments with their nested replies,
 * posting a comment and then a reply, sending anonymous users to sign-in, and rebinding a recycled
 * row. Posts are checked again by reopening the screen with the same article id, so the server
 * keeps what was posted within a test. A reply is made through a second CommentsActivity, opened
 * from the intent that a tapped comment row starts.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

public class CommentsActivityTest extends AppTestCase {

    /**
     * A clickable post button is taken as the sign that the screen has loaded and accepts input.
     */
    private static CommentsActivity open(Intent intent) throws Exception {
        CommentsActivity comments = start(CommentsActivity.class, intent);
        waitFor(() -> comments.findViewById(R.id.post).isClickable());
        return comments;
    }

    /**
     * The count is the total number of rows expected afterwards, not the number added; the reply
     * screen already shows one row, so posting a reply there waits for 2.
     */
    private static void post(CommentsActivity comments, String message, int count) throws Exception {
        ((EditText) comments.findViewById(R.id.postMessage)).setText(message);
        comments.findViewById(R.id.post).performClick();
        waitFor(() -> ((RecyclerView) comments.findViewById(R.id.comments)).getAdapter().getItemCount() == count);
    }

    @Test
    public void listsCommentsWithTheirReplies() throws Exception {
        signInAnonymous();
        CommentsActivity comments;
        int[] announced;
        // Holding the server's lock while the screen starts means announced is attached to the
        // adapter before the first answer arrives, so it sees every row that answer adds.
        synchronized (server) {
            comments = start(CommentsActivity.class, new Intent().putExtra("id", "c1"));
            announced = announced(((RecyclerView) comments.findViewById(R.id.comments)).getAdapter());
        }
        RecyclerView list = comments.findViewById(R.id.comments);
        // Only the two top-level comments are rows of this list; replies sit in each row's own
        // replies list.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, announced[0]);
        // Without the post extra, the comment box stays hidden.
        assertEquals(View.GONE, comments.findViewById(R.id.comment).getVisibility());
        RecyclerView replies = row(list, 1).findViewById(R.id.replies);
        assertEquals(1, replies.getAdapter().getItemCount());
    }

    @Test
    public void postsACommentAndAReply() throws Exception {
        signInUser();
        // The post extra shows the comment box; article c4 has no comments yet, so the first post
        // makes exactly one row.
        CommentsActivity comments = open(new Intent().putExtra("id", "c4").putExtra("post", true));
        RecyclerView list = comments.findViewById(R.id.comments);
        post(comments, "第一条评论", 1);
        assertEquals("第一条评论", text(row(list, 0), R.id.message));

        // Tapping a comment row starts a reply screen, passing the commenter's display name as
        // contributor.
        row(list, 0).performClick();
        Intent replyIntent = nextStarted(comments);
        assertEquals(authentication().getDisplayName(), replyIntent.getStringExtra("contributor"));
        CommentsActivity reply = open(replyIntent);
        // The reply screen lists the comment being answered as its only row, and its hint names
        // whom the reply goes to.
        waitFor(() -> ((RecyclerView) reply.findViewById(R.id.comments)).getAdapter().getItemCount() == 1);
        assertEquals(reply.getString(R.string.text_comment_reply, authentication().getDisplayName()),
                ((EditText) reply.findViewById(R.id.postMessage)).getHint().toString());
        post(reply, "一条回复", 2);

        // Reopened without the post extra, the article still has one comment, and the reply
        // appears nested under it rather than as a row of its own.
        CommentsActivity again = open(new Intent().putExtra("id", "c4"));
        RecyclerView list2 = again.findViewById(R.id.comments);
        waitFor(() -> list2.getAdapter().getItemCount() == 1);
        assertEquals(1, ((RecyclerView) row(list2, 0).findViewById(R.id.replies)).getAdapter().getItemCount());
    }

    @Test
    public void anonymousUsersAreSentToSignIn() throws Exception {
        signInAnonymous();
        CommentsActivity comments = open(new Intent().putExtra("id", "c4").putExtra("post", true));
        ((EditText) comments.findViewById(R.id.postMessage)).setText("匿名评论");
        // Posting while anonymous shows the sign-in prompt and opens AccountActivity instead of
        // sending the comment.
        comments.findViewById(R.id.post).performClick();
        assertEquals(comments.getString(R.string.text_auth_message), ShadowToast.getTextOfLatestToast());
        assertEquals(AccountActivity.class.getName(), nextStarted(comments).getComponent().getClassName());
    }

    @Test
    public void reusedRowsShowOnlyTheirOwnComment() throws Exception {
        signInAnonymous();
        AppCompatActivity host = plainScreen();
        // The reply has a commentId and an avatar, while the comment has a replies array and no
        // avatar, so each bind must reset what the previous one set.
        JSONObject reply = new JSONObject().put("id", "m2").put("articleId", "c1").put("commentId", "m1")
                .put("message", "回复").put("avatar", AppServer.BASE + "avatars/13800000001");
        JSONObject comment = new JSONObject().put("id", "m1").put("articleId", "c1").put("message", "评论")
                .put("replies", new JSONArray().put(reply));
        // One holder is created and bound twice, the way RecyclerView reuses a row, so anything
        // left over from the comment would still show on the reply.
        CommentsAdapter adapter = new CommentsAdapter(host, Arrays.asList(comment, reply));
        CommentsAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);   // the reply: its avatar, no replies, no reply to it
        assertEquals(View.VISIBLE, row.view.findViewById(R.id.avatar).getVisibility());
        assertNull(((RecyclerView) row.view.findViewById(R.id.replies)).getAdapter());
        row.view.performClick();
        assertNull(nextStarted(host));
    }
}
