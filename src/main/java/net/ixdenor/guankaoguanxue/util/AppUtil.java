/*
 * Static helpers shared across the app: preference file names and app identifiers, an MD5 hex
 * digest, user-facing messages for Volley failures, reading a content URI into memory, the update
 * check, opening the comments screen, and blocking favorite and like calls. Network work goes
 * through App.getRequestQueue with requests built by VolleyUtil.createAuthRequest. checkUpdate
 * answers on callbacks. favorite and like share perform, which waits on a RequestFuture and turns
 * any failure into null.
 */
package net.ixdenor.guankaoguanxue.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import net.ixdenor.guankaoguanxue.App;
import net.ixdenor.guankaoguanxue.CommentsActivity;
import net.ixdenor.guankaoguanxue.R;

import org.json.JSONObject;

public class AppUtil {
  public static final String SHARED_PREFERENCES_PROFILE = "profile";
  public static final String SHARED_PREFERENCES_PLAYING = "playing";
  public static final String SHARED_PREFERENCES_DOWNLOAD = "download";

  public static final String WXPAY_APP_ID = "YOUR_WXPAY_APP_ID";

  public static String getAppId() {
    return "YOUR_APP_ID";
  }

  public static String getAppKey() {
    return "YOUR_APP_KEY";
  }

  /**
   * Produces the uppercase hex of the UTF-8 bytes' digest, two characters per byte, so 32
   * characters for MD5's 16 bytes. It returns null if the digest cannot be made.
   */
  public static String getMD5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte b : digest) {
        // A Byte given to %02X is formatted as 8 unsigned bits, so -1 prints as FF and 10 as 0A.
        result.append(String.format("%02X", b));
      }
      return result.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Tells the user what went wrong: no connection, sign-in needed (401), or the server's message.
   */
  public static void handleError(Context context, VolleyError error) {
    String message;
    // A null networkResponse means no HTTP reply arrived at all, as with a timeout or no
    // connection.
    if (error.networkResponse == null) {
      message = context.getString(R.string.text_no_connection);
    } else if (error.networkResponse.statusCode == 401) {
      message = context.getString(R.string.text_unauthorized);
    } else {
      // The status-code message is the fallback. It is replaced only when the body parses as JSON
      // with a non-null "message"; any parse failure keeps the fallback.
      message = context.getString(R.string.text_server_error, error.networkResponse.statusCode);
      try {
        JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
        if (!body.isNull("message")) {
          message = body.optString("message");
        }
      } catch (Exception e) {
      }
    }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Reads the whole stream in 8 KB chunks. Any failure returns null, including a null stream from
   * openInputStream, whose first read throws inside the try.
   */
  public static byte[] readAllBytes(Context context, Uri uri) {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Asks the server for the newest version and offers its download link when it is newer.
   */
  public static void checkUpdate(final Activity activity, final int versionCode) {
    App.getRequestQueue(activity).add(VolleyUtil.createAuthRequest(activity,
        activity.getString(R.string.url_root) + activity.getString(R.string.url_version),
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(final JSONObject response) {
            // optInt gives 0 when "versionCode" is absent, so such a reply shows the up-to-date
            // toast for any positive installed version.
            if (response.optInt("versionCode") > versionCode) {
              new AlertDialog.Builder(activity)
                  .setMessage(activity.getString(R.string.text_update_found, response.optString("versionName")))
                  .setPositiveButton(R.string.text_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // The "link" from the same reply is handed to whatever app handles
                      // ACTION_VIEW for it.
                      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("link"))));
                    }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .show();
            } else {
              Toast.makeText(activity, R.string.text_update_latest, Toast.LENGTH_LONG).show();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            handleError(activity, error);
          }
        }));
  }

  public static void comments(Context context, String id, boolean post) {
    // The short form sends no comment id or contributor and position 0.
    comments(context, id, post, null, 0, null);
  }

  public static void comments(Context context, String articleId, boolean post, String commentId, int position, String contributor) {
    Intent intent = new Intent(context, CommentsActivity.class);
    intent.putExtra("id", articleId);
    intent.putExtra("post", post);
    intent.putExtra("comment", commentId);
    intent.putExtra("position", position);
    intent.putExtra("contributor", contributor);
    context.startActivity(intent);
  }

  /**
   * Sets (POST) or clears (DELETE) the favorite. Blocking: call it off the main thread.
   */
  public static JSONObject favorite(Context context, String url, Boolean isFavorited) {
    // True sends POST and false sends DELETE. A null Boolean fails on unboxing before any request
    // is made.
    return perform(context, isFavorited ? Request.Method.POST : Request.Method.DELETE, url);
  }

  /**
   * Likes the item and returns the new count. Blocking: call it off the main thread.
   */
  public static Integer like(Context context, String url) {
    JSONObject response = perform(context, Request.Method.POST, url);
    // Null means the request failed or timed out. A reply without "likes" yields 0.
    return response == null ? null : response.optInt("likes");
  }

  /**
   * The future serves as both the success and the error listener, so either outcome completes it.
   * get blocks the calling thread for at most VolleyUtil.TIMEOUT_MS. A timeout, error reply or
   * interrupt all return null.
   */
  private static JSONObject perform(Context context, int method, String url) {
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    App.getRequestQueue(context).add(VolleyUtil.createAuthRequest(context, method, url, future, future));
    try {
      return future.get(VolleyUtil.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      return null;
    }
  }
}
