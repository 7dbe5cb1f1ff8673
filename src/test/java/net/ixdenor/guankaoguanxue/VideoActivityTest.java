/*
 * Tests the video screen. open waits until the article view is visible, playing reads the Uri
 * string the VideoView was given, and state reads the video view's current state. The tests check
 * the remote file and details for c13, and that a running download is ignored while a successful
 * one is played. They also check the notice for protected c15, and that the video starts by itself
 * on Wi-Fi but not on mobile data. The last test checks that the video's timer thread ends when
 * the activity that left and came back is closed.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import server.AppServer;

@Config(shadows = ShadowDownloads.class)
public class VideoActivityTest extends AppTestCase {

    private static VideoActivity open(String id) throws Exception {
        VideoActivity video = start(VideoActivity.class, article(id, "video"));
        waitFor(() -> video.findViewById(R.id.article).getVisibility() == View.VISIBLE);
        return video;
    }

    private static String playing(VideoActivity video) {
        return shadowOf((VideoView) video.findViewById(R.id.video)).getVideoURIString();
    }

    @Test
    public void playsTheVideoWithItsDetails() throws Exception {
        signInAnonymous();
        VideoActivity video = open("c13");
        assertEquals(AppServer.BASE + "media/c13.mp4", playing(video));
        assertEquals("报关实务视频精讲", text(video, R.id.title));
        assertEquals("视频要点：申报、查验、征税、放行。", text(video, R.id.content).trim());
        // c13 carries two tags and two related items, and one comment.
        assertEquals(2, ((RecyclerView) video.findViewById(R.id.tags)).getAdapter().getItemCount());
        waitFor(() -> video.findViewById(R.id.commentsTitle).getVisibility() == View.VISIBLE
                && video.findViewById(R.id.relatedTitle).getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) video.findViewById(R.id.comments)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) video.findViewById(R.id.related)).getAdapter().getItemCount());

        likeOnce(video);
    }

    @Test
    public void aFinishedDownloadIsPlayedFirst() throws Exception {
        signInAnonymous();
        // A download that is still running is not used, so the remote file plays.
        ShadowDownloads.add("c13", "报关实务视频精讲", "video/mp4", DownloadManager.STATUS_RUNNING, "file:///sdcard/c13-part.mp4");
        assertEquals(AppServer.BASE + "media/c13.mp4", playing(open("c13")));
        // The second add gets a new id and replaces the preference entry for c13, so its finished
        // local file is played.
        ShadowDownloads.add("c13", "报关实务视频精讲", "video/mp4", DownloadManager.STATUS_SUCCESSFUL, "file:///sdcard/c13.mp4");
        assertEquals("file:///sdcard/c13.mp4", playing(open("c13")));
    }

    @Test
    public void protectedVideoShowsTheNotice() throws Exception {
        signInAnonymous();
        VideoActivity video = open("c15");
        assertEquals(View.VISIBLE, video.findViewById(R.id.isProtected).getVisibility());
        // A protected video shows the notice and leaves the content text empty.
        assertEquals("", text(video, R.id.content));
    }

    private static void network(int type) {
        // The shadow ConnectivityManager is made to report a connected network of the given type.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static int state(VideoActivity video) {
        return shadowOf((VideoView) video.findViewById(R.id.video)).getCurrentVideoState();
    }

    @Test
    public void playsByItselfOnWifiOnly() throws Exception {
        signInAnonymous();
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the video is set up but not started. On Wi-Fi it reaches the START state
        // by itself.
        assertNotEquals(ShadowVideoView.START, state(open("c13")));
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(ShadowVideoView.START, state(open("c13")));
    }

    @Test
    public void aVideoThatComesAfterTheUserLeftIsThereOnReturnAndItsTimerStopsOnClose() throws Exception {
        signInAnonymous();
        // The controller returned is the one for the activity after it has been left and returned
        // to.
        ActivityController<VideoActivity> controller = leaveAndReturn(VideoActivity.class, article("c13", "video"));
        // Counted while the screen is open, so the wait below sees the video's timer thread end
        // after destroy.
        int timers = threads("Timer-");
        controller.pause().stop().destroy();
        waitFor(() -> threads("Timer-") < timers);
    }
}
