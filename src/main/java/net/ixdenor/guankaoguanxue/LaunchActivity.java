/*
 * Splash screen that checks the stored sign-in and then opens MainActivity. If
 * AuthenticationManager reports a sign-in, an authenticated request goes to url_host. An explicit
 * false "isAuthenticated", or any error, leads to requestToken, which asks for a new token with
 * the app id and key. Every success and failure path ends in startMainActivity, which also
 * finishes this activity.
 */
package net.ixdenor.guankaoguanxue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {

    private int DELAY = 2000;
    private Handler handler = new Handler();

    /**
     * The two flags go to MainActivity as boolean extras under the same names. finish() takes the
     * splash off the back stack, so Back never returns here.
     */
    private void startMainActivity(boolean showCourseChannel, boolean showPlayButton) {

        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        intent.putExtra("showCourseChannel", showCourseChannel);
        intent.putExtra("showPlayButton", showPlayButton);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the authentication URL from the URI-encoded app id and key. On success the "token"
     * string is stored through signIn; optString gives an empty string if the key is missing. On
     * failure MainActivity still opens with both flags on, without a new token.
     */
    private void requestToken(RequestQueue requestQueue, final AuthenticationManager authentication) {

        String url = getString(R.string.url_root)
                + getString(R.string.url_authentication, JSONUtil.encodeURI(AppUtil.getAppId()), JSONUtil.encodeURI(AppUtil.getAppKey()));
        JsonObjectRequest request = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        authentication.signIn(response.optString("token"));
                        startMainActivity(true, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        startMainActivity(true, true);
                    }
                }
        );
        // Uses VolleyUtil.TIMEOUT_MS as the timeout, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                VolleyUtil.TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // Setting a listener makes the root view clickable, so taps on the splash are taken by it;
        // the listener itself does nothing.
        findViewById(R.id.activity_launch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }
        );

        final AuthenticationManager authentication = AuthenticationManager.newInstance(this);
        final RequestQueue requestQueue = App.getRequestQueue(this);
        // A stored sign-in is checked against the server before use. Without one, the app goes
        // straight to fetching a token.
        if (authentication.isAuthenticated()) {
            Log.i("guanjiaoguanhui", "isAuthenticated");
            JsonObjectRequest request = VolleyUtil.createAuthRequest(
                    LaunchActivity.this,
                    getString(R.string.url_host),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            JSONObject androidData = response.optJSONObject("android");
                            // Only an explicit false for "isAuthenticated" leads to a new token. A
                            // missing or null flag counts as authenticated, and the "android"
                            // options are used; without them both are on, as after a new token.
                            if (!response.isNull("isAuthenticated") && !response.optBoolean("isAuthenticated")) {
                                Log.i("guanjiaoguanhui", "authenticate fail");
                                requestToken(requestQueue, authentication);
                            } else {
                                Log.i("guanjiaoguanhui", "response");
                                startMainActivity(
                                        androidData == null || androidData.optBoolean("showCourseChannel"),
                                        androidData == null || androidData.optBoolean("showPlayButton")
                                );
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // All three branches fetch a new token; they differ only in log level
                            // and message: no response at all, a 401 status, or any other status.
                            if (error.networkResponse == null) {
                                Log.e("guanjiaoguanhui", "error: " + error.getMessage());
                                requestToken(requestQueue, authentication);
                            } else if (error.networkResponse.statusCode == 401) {
                                Log.w("guanjiaoguanhui", "error: 401");
                                requestToken(requestQueue, authentication);
                            } else {
                                Log.w("guanjiaoguanhui", "error: " + error.networkResponse.statusCode);
                                requestToken(requestQueue, authentication);
                            }
                        }
                    }
            );
            requestQueue.add(request);
        } else {
            Log.i("guanjiaoguanhui", "Unauthenticated");
            // With no stored sign-in, MainActivity opens only after requestToken's callback,
            // whether it succeeds or fails.
            requestToken(requestQueue, authentication);
        }
    }
}
