/*
 * Loads one video article and shows it with its player, related articles and comments. onCreate
 * sets up the toolbar, the video player and a timer that copies the playback position into a
 * progress bar each second. It then queues three JSON requests: the article from the intent's data
 * URL, and the related articles and first comment page keyed by the intent's "id" extra. When the
 * article arrives, the video source is chosen: a finished download recorded under the article id,
 * or else the article's link. initialize then fills the text, the like button and the toolbar
 * fragment. handler carries results from the like thread back to the views, and onDestroy cancels
 * the timer.
 */
package net.ixdenor.guankaoguanxue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Timer;
import java.util.TimerTask;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity {
  /**
   * Created during activity construction on the main thread, so its posts run on the UI thread;
   * the like worker uses it to touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Owns one background thread for the progress polling; once cancelled in onDestroy it cannot
   * schedule again.
   */
  private final Timer timer = new Timer();

  /**
   * Runs from the article response listener after the video source is set. A field that is missing
   * or JSON null is skipped, so the layout's default text stays.
   */
  private void initialize(JSONObject article) {
    // Kept final so the like listener below can build its URL long after this method returns.
    final String id = article.optString("id");

    if (!article.isNull("title")) {
      ((TextView) findViewById(R.id.title)).setText(article.optString("title"));
    }

    if (!article.isNull("author")) {
      ((TextView) findViewById(R.id.author)).setText(article.optString("author"));
    }

    if (!article.isNull("summary")) {
      ((TextView) findViewById(R.id.summary)).setText(Html.fromHtml(article.optString("summary")));
    }

    // optBoolean gives false when the key is missing. A protected article shows the notice to
    // non-VIP users and its content is never set; VIP users and unprotected articles get the
    // content.
    if (article.optBoolean("isProtected") && !AuthenticationManager.newInstance(this).isVip()) {
      findViewById(R.id.isProtected).setVisibility(View.VISIBLE);
    } else if (!article.isNull("content")) {
      ((TextView) findViewById(R.id.content)).setText(Html.fromHtml(article.optString("content")));
    }

    if (!article.isNull("tags")) {
      // Splits on single spaces: "a b" gives ["a","b"], while "a  b" gives ["a","","b"], because
      // split keeps inner empty strings.
      final String[] tags = article.optString("tags").split(" ");
      ((RecyclerView) findViewById(R.id.tags)).setAdapter(new TagsAdapter(tags));
    }

    if (!article.isNull("likes")) {
      ((TextView) findViewById(R.id.likes)).setText(String.valueOf(article.optInt("likes")));
    }

    findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // AppUtil.like runs on its own thread, and only a non-null result is posted back through
        // handler. On a null result the shown count stays as it was.
        new Thread(new Runnable() {
          @Override
          public void run() {
            final Integer likes = AppUtil.like(view.getContext(), getString(R.string.url_root) + getString(R.string.url_articles_like, id));
            if (likes != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  ((TextView) findViewById(R.id.likes)).setText(likes.toString());
                }
              });
            }
          }
        }).start();
      }
    });

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    // The fragment receives the whole article as a JSON string.
    transaction.replace(R.id.toolbarContainer, ToolbarContent.newInstance(article.toString()));
    // Also once the state is saved, when the user has left before the article came.
    transaction.commitAllowingStateLoss();

    // Swaps the loading indicator for the article only after every field above is filled.
    findViewById(R.id.loading).setVisibility(View.GONE);
    findViewById(R.id.article).setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video);

    Toolbar actionbar = findViewById(R.id.actionbar);
    setSupportActionBar(actionbar);
    // The toolbar's navigation icon closes the screen.
    actionbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        VideoActivity.this.finish();
      }
    });
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    final ProgressBar progressBar = findViewById(R.id.progressBar);
    final VideoView videoView = findViewById(R.id.video);

    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);
    mediaController.setMediaPlayer(videoView);
    videoView.setMediaController(mediaController);
    // Starts playback once the player is prepared. It also sets the bar's max to the duration in
    // milliseconds, the same unit the timer writes.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mp.start();
        progressBar.setMax(mp.getDuration());
      }
    });
    // First run at 0 ms, then every 1000 ms on the timer thread. The bar moves only while the
    // video is playing.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (videoView.isPlaying()) {
          progressBar.setProgress(videoView.getCurrentPosition());
        }
      }
    }, 0L, 1000L);

    RequestQueue requestQueue = App.getRequestQueue(this);
    final String articleUrl = getIntent().getDataString();
    Response.Listener<JSONObject> articleListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject article) {
        // Source order: a successful local download first, then the article's "link". If neither
        // exists, setVideoURI gets null.
        Uri videoURI = null;
        SharedPreferences preferences = getSharedPreferences(AppUtil.SHARED_PREFERENCES_DOWNLOAD, Context.MODE_PRIVATE);
        String id = article.optString("id");
        // The download preferences map an article id to a DownloadManager id. The 0L default is
        // never used, because contains was checked first.
        if (preferences.contains(id)) {
          long downloadId = preferences.getLong(id, 0L);
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          // With the status filter, the count is 1 only when that download finished; a pending or
          // failed one falls through to the link.
          query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
          DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          Cursor download = downloadManager.query(query);
          if (download.getCount() == 1) {
            download.moveToFirst();
            videoURI = Uri.parse(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
          }
          // Closed whether or not a row was read.
          download.close();
        }
        if (videoURI == null && !article.isNull("link")) {
          videoURI = Uri.parse(article.optString("link"));
        }
        videoView.setVideoURI(videoURI);
        // Starts immediately only when the active network is Wi-Fi. getNetworkType returns -1
        // offline, which never matches.
        if (getNetworkType() == ConnectivityManager.TYPE_WIFI) {
          videoView.start();
        }
        videoView.requestFocus();

        // Called last, so the video is already set up when the article view appears.
        initialize(article);
      }
    };
    Response.ErrorListener articleErrorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AppUtil.handleError(VideoActivity.this, error);
      }
    };
    // The auth header is added only when the URL shares url_root's scheme, host and port. Any
    // other URL gets a plain GET.
    requestQueue.add(isApiUrl(articleUrl)
        ? VolleyUtil.createAuthRequest(this, articleUrl, articleListener, articleErrorListener)
        : new JsonObjectRequest(Request.Method.GET, articleUrl, (JSONObject) null, articleListener, articleErrorListener));

    // Keyed by the intent's "id" extra, not by the article URL. On error or an empty list, the
    // related section stays hidden.
    requestQueue.add(VolleyUtil.createAuthRequest(this, getString(R.string.url_root) + getString(R.string.url_articles_related, getIntent().getStringExtra("id")), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        JSONArray articles = response.optJSONArray("articles");
        if (articles != null && articles.length() > 0) {
          findViewById(R.id.relatedTitle).setVisibility(View.VISIBLE);
          ((RecyclerView) findViewById(R.id.related))
              .setAdapter(new ListContentAdapter(VideoActivity.this, JSONUtil.toList(articles), R.layout.content_related_item));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    }));

    // The URL is formatted with the "id" extra, JSONUtil.PAGE_SIZE (10) and an empty string. The
    // comments title appears only when the list is non-empty.
    requestQueue.add(VolleyUtil.createAuthRequest(this, getString(R.string.url_root) + getString(R.string.url_articles_comments, getIntent().getStringExtra("id"), JSONUtil.PAGE_SIZE, ""), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        JSONArray comments = response.optJSONArray("comments");
        if (comments != null && comments.length() > 0) {
          findViewById(R.id.commentsTitle).setVisibility(View.VISIBLE);
          ((RecyclerView) findViewById(R.id.comments)).setAdapter(new CommentsAdapter(VideoActivity.this, JSONUtil.toList(comments)));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    }));
  }

  @Override
  protected void onPause() {
    super.onPause();
    ((VideoView) findViewById(R.id.video)).pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // As on loading, the video plays by itself on Wi-Fi only.
    if (getNetworkType() == ConnectivityManager.TYPE_WIFI) {
      ((VideoView) findViewById(R.id.video)).start();
    }
  }

  @Override
  protected void onDestroy() {
    // Cancelled before super so no tick runs against a destroyed activity.
    timer.cancel();
    super.onDestroy();
  }

  private boolean isApiUrl(String url) {
    if (url == null) {
      return false;
    }
    Uri target = Uri.parse(url);
    Uri root = Uri.parse(getString(R.string.url_root));
    return target.getScheme() != null && target.getScheme().equalsIgnoreCase(root.getScheme())
        && target.getHost() != null && target.getHost().equalsIgnoreCase(root.getHost())
        && target.getPort() == root.getPort();
  }

  private int getNetworkType() {
    ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectMgr.getActiveNetworkInfo();
    // Returns a ConnectivityManager type constant, or -1 when there is no active network.
    return info != null ? info.getType() : -1;
  }
}
