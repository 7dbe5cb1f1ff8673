/*
 * Tests audio playback. PlayActivity asks for PlayService, and deliverStartedService hands that
 * request to the service object the base class holds, because the test has to act as the system.
 * player reads the MediaPlayer through the service's binder. ShadowMediaPlayer is primed before
 * each start with media info or an exception for the expected data source. The tests cover the
 * controls and the duration label, a failed load, the preference for a finished download over the
 * remote link, and the main screen's channel button. That button opens the last item and animates
 * while the player plays.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import net.ixdenor.guankaoguanxue.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.AppServer;

@Config(shadows = ShadowDownloads.class)
public class PlayActivityTest extends AppTestCase {
    /**
     * The remote audio address of article c14, the data source that ShadowMediaPlayer is primed
     * for.
     */
    private static final String LINK = AppServer.BASE + "media/c14.mp3";

    /**
     * Calls onBind directly on the held service object and casts the binder to PlayerBinder to
     * reach the player.
     */
    private MediaPlayer player() {
        return ((PlayService.PlayerBinder) playService.onBind(null)).getPlayer();
    }

    /** The system's part: what PlayActivity asks of startService reaches PlayService. */
    private void deliverStartedService() throws Exception {
        // Each poll takes the next started-service intent off the application's queue. Intents
        // without data are therefore dropped until one carrying a Uri arrives.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].getData() != null);
        // onStartCommand is called by hand with flags 0 and start id 1, because Robolectric does
        // not run started services itself.
        playService.onStartCommand(started[0], 0, 1);
    }

    @Test
    public void playsTheItemWithItsControls() throws Exception {
        signInAnonymous();
        // 754000 ms is 12 minutes 34 seconds. That is why the duration label must read 12:34 and
        // the seek bar's maximum is 754000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(754000, 0));
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, article("c14", "audio")).setup();
        PlayActivity play = controller.get();
        deliverStartedService();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player()).getState());   // it prepares off the main thread
        waitFor(() -> player().isPlaying() && text(play, R.id.duration).equals("12:34"));
        assertEquals("归类口诀音频", text(play, R.id.title));
        assertEquals(754000, ((SeekBar) play.findViewById(R.id.seekbar)).getMax());

        FloatingActionButton fab = play.findViewById(R.id.fab);
        fab.performClick();
        assertFalse(player().isPlaying());
        int paused = player().getCurrentPosition();
        play.findViewById(R.id.forwardButton).performClick();   // paused: no jump
        assertEquals(paused, player().getCurrentPosition());
        fab.performClick();
        assertTrue(player().isPlaying());
        play.findViewById(R.id.forwardButton).performClick();
        // Forward moves the position at least 5000 ms past the paused point. Backward then brings
        // it back under that mark.
        waitFor(() -> player().getCurrentPosition() >= paused + 5000);
        play.findViewById(R.id.backwardButton).performClick();
        waitFor(() -> player().getCurrentPosition() < paused + 5000);

        play.findViewById(R.id.moreButton).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.toolbar).getVisibility());
        play.findViewById(R.id.moreButton).performClick();
        assertEquals(View.INVISIBLE, play.findViewById(R.id.toolbar).getVisibility());

        // Counted before teardown, so the wait below can see the seek bar's timer thread end.
        int timers = threads("Timer-");
        controller.pause().stop().destroy();   // Back: the audio plays on, the seek bar's timer stops
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().isPlaying());
        waitFor(() -> threads("Timer-") < timers);
    }

    @Test
    public void anUnreachableItemIsToldAndItsControlsStayOff() throws Exception {
        signInAnonymous();
        // ShadowMediaPlayer throws this IOException when the player is given LINK, which stands
        // for an item that cannot be reached.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LINK), new IOException("unreachable"));
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, article("c14", "audio")).setup();
        deliverStartedService();
        assertEquals(controller.get().getString(R.string.text_play_failure), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        PlayActivity again = start(PlayActivity.class, null);   // as the channel's button opens it
        // Opened again without an article after the failure, the play button stays disabled.
        assertFalse(again.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void aFinishedDownloadIsPlayedFirst() throws Exception {
        signInAnonymous();
        Uri local = Uri.parse("file:///sdcard/c14.mp3");
        // Records c14 as a successful download with a local file, so the player must be given that
        // file and not LINK.
        ShadowDownloads.add("c14", "归类口诀音频", "audio/mpeg", DownloadManager.STATUS_SUCCESSFUL, local.toString());
        // The media info is registered for the local Uri's data source, because that is the source
        // the player is expected to receive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), local),
                new ShadowMediaPlayer.MediaInfo(754000, 0));
        start(PlayActivity.class, article("c14", "audio"));
        deliverStartedService();
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), local), shadowOf(player()).getDataSource());
    }

    @Test
    public void channelButtonOpensTheLastItemAndSpinsWhilePlaying() throws Exception {
        signInAnonymous();
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.text_no_play), ShadowToast.getTextOfLatestToast());
        // With no last item stored yet, the click only toasts and starts nothing.
        assertEquals(null, nextStarted(main));

        // commit writes the preference synchronously, so the next click already reads the uri.
        main.getSharedPreferences(AppUtil.SHARED_PREFERENCES_PLAYING, Context.MODE_PRIVATE).edit()
                .putString("uri", AppServer.BASE + "api/articles/c14").commit();
        main.findViewById(R.id.fab).performClick();
        Intent play = nextStarted(main);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(754000, 0));
        PlayActivity activity = start(PlayActivity.class, play);
        deliverStartedService();
        // The main screen's button carries an animation only while the player is playing. Pausing
        // from the play screen's button clears it.
        waitFor(() -> player().isPlaying() && main.findViewById(R.id.fab).getAnimation() != null);
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> main.findViewById(R.id.fab).getAnimation() == null);
    }
}
