/*
 * Keeps one MediaPlayer and the JSON of the current item for as long as the service lives, and
 * hands both to clients through PlayerBinder. A start command plays the item at its data URI. It
 * uses the local file when the download preferences map the item's "id" to a finished download,
 * and streams the URI otherwise. The player is reset and prepared asynchronously; starting
 * playback is left to the client's prepared listener. Start commands do nothing until a client has
 * called setMedia.
 */
package net.ixdenor.guankaoguanxue;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

import net.ixdenor.guankaoguanxue.util.AppUtil;

import org.json.JSONObject;

public class PlayService extends Service {
    private MediaPlayer mMediaPlayer;
    private JSONObject mMedia;
    private Binder binder = new PlayerBinder();

    public PlayService() {
        // Created at construction, so a bound client always receives a player, even before any
        // start command.
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && mMedia != null) {
            String mediaURI = intent.getDataString();
            if (mediaURI != null) {
                Uri audioURI = null;

                SharedPreferences preferences = getSharedPreferences(AppUtil.SHARED_PREFERENCES_DOWNLOAD, MODE_PRIVATE);
                String id = mMedia.optString("id");

                // The preference maps the item id to a DownloadManager id. The query filters on
                // both that id and the successful status, so the count is 1 only for a completed
                // download; in every other case the URI is streamed.
                if (preferences.contains(id)) {
                    long downloadId = preferences.getLong(id, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        audioURI = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    }
                    cursor.close();
                }

                try {
                    // Returns the player to its idle state so a new source can be set, whatever it
                    // was doing before.
                    mMediaPlayer.reset();
                    if (audioURI != null) {
                        mMediaPlayer.setDataSource(this, audioURI);
                    } else {
                        mMediaPlayer.setDataSource(mediaURI);
                    }
                    // prepareAsync() returns at once; the player calls its OnPreparedListener when
                    // the source is ready, so a slow stream does not hold up the main thread.
                    mMediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // Nothing is held for the item, so the next visit loads it again.
                    mMedia = null;
                    Toast.makeText(this, R.string.text_play_failure, Toast.LENGTH_LONG).show();
                }
            }
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Used within this process only. Each method reads or writes the service's fields directly, so
     * all bound clients share one player and one current item.
     */
    public class PlayerBinder extends Binder {
        public Service getService() {
            return PlayService.this;
        }

        public MediaPlayer getPlayer() {
            return mMediaPlayer;
        }

        public JSONObject getMedia() {
            return mMedia;
        }

        public void setMedia(JSONObject media) {
            mMedia = media;
        }
    }
}
