/*
 * Shows the playing screen for an audio item whose MediaPlayer lives in PlayService. onCreate
 * wires the controls, leaves them disabled and binds to the service. Once connected, the activity
 * borrows the service's player and picks what to show: the item at the intent's data URI, the item
 * the service already holds, or the URI last saved in shared preferences. Loading fetches the
 * item's JSON, stores it on the binder, fills the header and then starts the service with the
 * item's link. The prepared listener starts playback and calls initPlayer, while a one-second
 * timer drives the seek bar through a main-thread Handler.
 */
package net.ixdenor.guankaoguanxue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class PlayActivity extends AppCompatActivity {
    /**
     * Jump used by the forward and backward buttons, in milliseconds.
     */
    private final int SEEK_MSECONDS = 5000;
    /**
     * Period of the seek-bar refresh timer, in milliseconds.
     */
    private final int TICK_MSECONDS = 1000;
    private SeekBar mSeekBar;
    private FloatingActionButton fab;
    private Timer mTimer = new Timer();
    private MediaPlayer mMediaPlayer;
    /**
     * Formats millisecond counts as elapsed time; the constructor sets it to GMT so a count is not
     * shifted by the local offset.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service runs in this process, so the binder is the PlayerBinder object itself
            // and can be cast directly.
            PlayService.PlayerBinder binder = (PlayService.PlayerBinder) iBinder;
            mMediaPlayer = binder.getPlayer();

            // Null when the activity was opened without a data URI, for example to return to what
            // is already playing.
            String mediaURI = getIntent().getDataString();
            if (mediaURI != null) {
                // Clears whatever the views showed before and disables the controls until the new
                // item is prepared.
                resetViews();
                loadData(binder, mediaURI);
            } else {
                JSONObject media = binder.getMedia();
                if (media != null) {
                    // The service already holds an item, so the header is refilled from its JSON
                    // and the player state is shown without a new request; initPlayer reads
                    // isPlaying to choose the button icon.
                    initWidgets(media);
                    initPlayer();
                } else {
                    // service has no media; reload the last played uri
                    SharedPreferences preferences = getSharedPreferences(AppUtil.SHARED_PREFERENCES_PLAYING, MODE_PRIVATE);
                    // Null when nothing has been saved under "uri"; loadData then does nothing and
                    // the controls stay disabled.
                    mediaURI = preferences.getString("uri", null);
                    loadData(binder, mediaURI);
                }
            }

            // The Volley response and the service's start command both reach the main thread only
            // after this method returns, so these listeners are set before prepareAsync can
            // finish. Playback starts here, and initPlayer enables the controls and sets the
            // duration.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    initPlayer();
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The reset is skipped while the user is holding the bar so it does not jump
                    // under the finger.
                    if (mSeekBar != null && !mSeekBar.isPressed()) {
                        mSeekBar.setProgress(0);
                        fab.setImageResource(R.mipmap.ic_media_play_24dp);
                    }
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Syncs the bar to where the seek landed, except during a drag, which already
                    // sets the position itself.
                    if (mSeekBar != null && !mSeekBar.isPressed()) {
                        mSeekBar.setProgress(mp.getCurrentPosition());
                    }
                }
            });
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            // Built on the main thread, because onServiceConnected runs there, so handleMessage
            // may touch views while the timer thread may not.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                }
            };

            // The first tick runs at once and then every TICK_MSECONDS. The check runs on the
            // timer thread, and a message is only sent while playing and while the bar is not
            // pressed.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mMediaPlayer.isPlaying() && !mSeekBar.isPressed()) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }, 0, TICK_MSECONDS);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // stop TimerTask
            mTimer.cancel();
            // This is the same player object the service holds, because the binder hands out its
            // field.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    };

    public PlayActivity() {
        // Without GMT, a Date built from 90000 ms would format with the local offset instead of as
        // "00:01:30".
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A null URI is ignored. On success the item is stored on the binder before startService,
     * because PlayService ignores start commands while it holds no item. A response without a
     * non-null "link" changes nothing.
     */
    private void loadData(final PlayService.PlayerBinder binder, String mediaURI) {
        if (mediaURI != null) {
            final PlayActivity activity = this;

            JsonObjectRequest request = VolleyUtil.createAuthRequest(this, mediaURI,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject != null && !jsonObject.isNull("link")) {
                        binder.setMedia(jsonObject);
                        initWidgets(jsonObject);

                        Intent intent = new Intent(activity, PlayService.class);
                        intent.setData(Uri.parse(jsonObject.optString("link")));
                        activity.startService(intent);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppUtil.handleError(activity, volleyError);
                }
            });

            App.getRequestQueue(this).add(request);
        }
    }

    /**
     * Leaves the screen blank and the controls disabled while a new item is loading.
     */
    private void resetViews() {
        ((CircleImageView) findViewById(R.id.image)).setImageBitmap(null);
        ((TextView) findViewById(R.id.title)).setText(null);
        ((TextView) findViewById(R.id.author)).setText(null);
        ((TextView) findViewById(R.id.position)).setText(null);
        ((TextView) findViewById(R.id.duration)).setText(null);
        fab.setEnabled(false);
        mSeekBar.setEnabled(false);
    }

    /**
     * Must run after the player has a prepared source, since it reads the duration and position. A
     * leading hour field of zero is dropped: 754000 ms formats as "00:12:34" and is shown as
     * "12:34", while 3723000 ms stays "01:02:03".
     */
    private void initPlayer() {
        fab.setEnabled(true);
        mSeekBar.setEnabled(true);
        fab.setImageResource(mMediaPlayer.isPlaying()?R.mipmap.ic_media_pause_24dp:R.mipmap.ic_media_play_24dp);
        mSeekBar.setMax(mMediaPlayer.getDuration());
        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
        String duration = timeFormat.format(new Date(mMediaPlayer.getDuration()));
        if (duration.startsWith("00:")) {
            duration = duration.substring(3);
        }
        ((TextView) findViewById(R.id.duration)).setText(duration);
    }

    /**
     * Null-safe. Each field is set only when its key is present and non-null, so fields that are
     * absent keep their current text. The image is fetched through a new ImageLoader on every
     * call.
     */
    private void initWidgets(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (!jsonObject.isNull("image")) {
                final ImageLoader imageLoader = new ImageLoader(App.getRequestQueue(this), new LruImageCache(this));
                imageLoader.get(jsonObject.optString("image"), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                        ((CircleImageView) findViewById(R.id.image)).setImageBitmap(imageContainer.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
            }
            if (!jsonObject.isNull("title")) {
                ((TextView) findViewById(R.id.title)).setText(jsonObject.optString("title"));
            }
            if (!jsonObject.isNull("author")) {
                ((TextView) findViewById(R.id.author)).setText(jsonObject.optString("author"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        final Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        // The toolbar's navigation icon closes the screen.
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mSeekBar = findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This fires for the timer's setProgress calls as well as for drags. Only user changes
            // seek, so timer updates never feed back into seekTo. The position text is updated
            // either way, trimmed like the duration.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mMediaPlayer != null) {
                    mMediaPlayer.seekTo(progress);
                }
                String time = timeFormat.format(new Date(progress));
                if (time.startsWith("00:")) {
                    time = time.substring(3);
                }
                ((TextView) findViewById(R.id.position)).setText(time);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    ((FloatingActionButton) view).setImageResource(R.mipmap.ic_media_play_24dp);
                } else {
                    mMediaPlayer.start();
                    ((FloatingActionButton) view).setImageResource(R.mipmap.ic_media_pause_24dp);
                }
            }
        });

        findViewById(R.id.forwardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeking only works while playing; when paused, the button does nothing.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + SEEK_MSECONDS);
                }
            }
        });

        findViewById(R.id.backwardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - SEEK_MSECONDS);
                }
            }
        });

        findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View toolbar = findViewById(R.id.toolbar);

                // Toggles the extra toolbar with a 200 ms horizontal slide: it comes in from one
                // full width to the right and leaves the same way. INVISIBLE keeps its layout
                // space.
                if (toolbar.getVisibility() == View.INVISIBLE) {
                    TranslateAnimation translation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    translation.setDuration(200);
                    toolbar.setAnimation(translation);
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    TranslateAnimation translation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    translation.setDuration(200);
                    toolbar.setAnimation(translation);
                    toolbar.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The player is only set once the service connects, so the controls start disabled.
        if (mMediaPlayer == null) {
            mSeekBar.setEnabled(false);
            fab.setEnabled(false);
        }
        // BIND_AUTO_CREATE creates the service if it is not running yet, which gives it a fresh
        // player with no item.
        bindService(new Intent(this, PlayService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the bindService call in onCreate. Unbinding reports no disconnection, so
        // the seek bar's timer stops here.
        mTimer.cancel();
        unbindService(connection);
    }
}
