/*
 * Shows the account page: the profile header, the VIP row and entries for history, favorites,
 * downloads, cache clearing, about and update check. onCreate captures the host activity and an
 * AuthenticationManager that every handler shares. onCreateView inflates the layout and wires the
 * handlers, and onActivityCreated draws the signed-in header once the layout is attached.
 * setViewForAuthentication looks views up through getActivity, so it works only after the layout
 * is in the activity. Signed-out taps start AccountActivity for a result, and onActivityResult
 * then redraws the header, uploads a picked avatar or refetches the profile after payment.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.CacheManager;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class MyFragment extends Fragment {

    /**
     * Values passed as the "fragment" extra to UserActivity to choose which list it opens.
     */
    public final static int FRAGMENT_HISTORY = 0;

    public final static int FRAGMENT_FAVORITE = 1;

    public final static int FRAGMENT_DOWNLOAD = 2;

    /**
     * onActivityResult uploads the picked AVATAR and refetches the profile after VIP. Returning
     * from sign-in with DISPLAY_NAME, HISTORY, FAVORITE or DOWNLOAD redraws the signed-in view.
     */
    private final static int REQUEST_AVATAR = 0;

    private final static int REQUEST_DISPLAY_NAME = 1;

    private final static int REQUEST_VIP = 2;

    private final static int REQUEST_HISTORY = 3;

    private final static int REQUEST_FAVORITE = 4;

    private final static int REQUEST_DOWNLOAD = 5;

    /**
     * Host activity cached in onCreate and used by every click handler and result callback;
     * onCreateView skips all wiring when it is null.
     */
    private AppCompatActivity activity;

    /**
     * Session state read for anonymity, avatar URL, display name, VIP flag and expiry date;
     * getProfile writes the VIP flag and expiry back into it.
     */
    private AuthenticationManager authentication;

    /**
     * Redraws the header and VIP row from the current session. Signed in, it turns on the options
     * menu, loads the avatar asynchronously and shows the name; for a VIP user it also sets the
     * name to the accent color and shows payment texts with the expiry date. Signed out, it hides
     * the menu, clears the avatar and restores the login prompt and default VIP texts, so it also
     * undoes an earlier signed-in draw.
     */
    private void setViewForAuthentication() {
        // Views are found through the activity, not getView, so the fragment's layout must already
        // be attached.
        final Activity context = getActivity();

        TextView displayName = context.findViewById(R.id.displayName);

        if (!authentication.isAnonymous()) {
            setHasOptionsMenu(true);

            // A new image cache is built on every call.
            ImageLoader imageLoader = new ImageLoader(App.getRequestQueue(context), new LruImageCache(context));

            // Volley's ImageLoader can call onResponse first with a null bitmap when nothing is
            // cached, and again when the download completes; setImageBitmap(null) just leaves the
            // view empty until then.
            imageLoader.get(authentication.getAvatar(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView imageView = context.findViewById(R.id.avatar);
                    imageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });

            displayName.setText(authentication.getDisplayName());

            // A signed-in user who is not VIP keeps the VIP texts and name color already on
            // screen; only the signed-out branch resets them.
            if (authentication.isVip()) {
                displayName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                ((TextView) context.findViewById(R.id.my_vip_title)).setText(R.string.pref_my_payment);
                ((TextView) context.findViewById(R.id.my_vip_summary)).setText(getString(R.string.pref_my_payment_summary, authentication.getExpireDate()));
            }

        } else {
            setHasOptionsMenu(false);

            ((ImageView) context.findViewById(R.id.avatar)).setImageDrawable(null);
            displayName.setText(getString(R.string.text_login_click));
            displayName.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));

            ((TextView) context.findViewById(R.id.my_vip_title)).setText(R.string.pref_my_vip);
            ((TextView) context.findViewById(R.id.my_vip_summary)).setText(R.string.pref_my_vip_summary);
        }
    }

    /**
     * Fetches the profile through VolleyUtil's authenticated request, stores its vip flag and
     * expiry date in the shared session, and then redraws the header.
     */
    private void getProfile(final Activity activity) {

        JsonObjectRequest request = VolleyUtil.createAuthRequest(
                activity,
                getString(R.string.url_root) + getString(R.string.url_profile),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject profile = response.optJSONObject("profile");
                        authentication.setVip(profile.optBoolean("vip"));
                        // Keeps only the text before the first "T", so a value shaped like
                        // "yyyy-MM-ddTHH:mm:ss" is stored as "yyyy-MM-dd"; a value without "T" is
                        // kept whole, and a missing field gives an empty string.
                        authentication.setExpireDate(profile.optString("expireDate").split("T")[0]);
                        // A fragment whose view is gone redraws when its view is made again.
                        if (getView() != null) {
                            setViewForAuthentication();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtil.handleError(activity, error);
                    }
                });

        App.getRequestQueue(activity).add(request);
    }

    /**
     * Preference screen built from the pref_my XML resource.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_my, rootKey);
        }
    }

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; callers
     * use newInstance.
     */
    public MyFragment() {
    }

    /**
     * Asks the system to open the given URI with the package-archive MIME type;
     * FLAG_ACTIVITY_NEW_TASK lets it start from a Context that is not an activity.
     */
    private void installApk(Context context, Uri apkPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(apkPath, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static MyFragment newInstance() {
        return new MyFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_AVATAR:
                    // The picked image is shown at once as a preview, before the upload starts.
                    Uri uri = data.getData();
                    ImageView imageView = activity.findViewById(R.id.avatar);
                    imageView.setImageURI(uri);

                    byte[] body = AppUtil.readAllBytes(activity, uri);

                    // If the read returns null or no bytes, nothing is sent and the preview stays.
                    if (body != null && body.length != 0) {
                        JsonObjectRequest request = VolleyUtil.createAuthRequest(
                                activity,
                                Request.Method.POST,
                                getString(R.string.url_root) + getString(R.string.url_profile_avatar),
                                body,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // On failure the server's "message" text is shown in the
                                        // toast.
                                        if (response.optBoolean("ok")) {
                                            Toast.makeText(activity, R.string.text_uploaded, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(activity, response.optString("message"), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        AppUtil.handleError(activity, error);
                                    }
                                });

                        App.getRequestQueue(activity).add(request);
                    }
                    break;
                // Coming back from sign-in through any of these only redraws the header; the entry
                // that was first tapped is not opened.
                case REQUEST_HISTORY:
                case REQUEST_FAVORITE:
                case REQUEST_DOWNLOAD:
                case REQUEST_DISPLAY_NAME:
                    setViewForAuthentication();
                    break;

                // After payment the VIP flag and expiry come from the server, so they are fetched
                // again instead of being set locally.
                case REQUEST_VIP:
                    getProfile(activity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires an AppCompatActivity host, because onCreateView installs the support
        // action bar on it.
        activity = (AppCompatActivity) getActivity();
        authentication = AuthenticationManager.newInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        final View fragment = inflater.inflate(R.layout.fragment_my, container, false);

        // Without a host activity, the bare layout is returned with no toolbar and no handlers.
        if (activity == null) {
            return fragment;
        }

        /*ActionBar*/
        Toolbar actionbar = fragment.findViewById(R.id.actionbar);
        activity.setSupportActionBar(actionbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        /*login*/
        fragment.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When signed out, the avatar opens sign-in; when signed in, it opens a picker for
                // any image type, and the result is uploaded as the new avatar.
                if (authentication.isAnonymous()) {
                    Intent accountIntent = new Intent(activity, AccountActivity.class);
                    startActivityForResult(accountIntent, REQUEST_DISPLAY_NAME);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_AVATAR);
                }
            }
        });

        fragment.findViewById(R.id.displayName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent accountIntent = new Intent(activity, AccountActivity.class);
                startActivityForResult(accountIntent, REQUEST_DISPLAY_NAME);
            }
        });

        /*历史*/
        fragment.findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-out user sees a sign-in prompt toast and goes to AccountActivity, with
                // the request code sending the return to a header redraw; a signed-in user opens
                // UserActivity on the history list.
                if (authentication.isAnonymous()) {
                    Intent accountIntent = new Intent(activity, AccountActivity.class);
                    Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                    startActivityForResult(accountIntent, REQUEST_HISTORY);
                } else {
                    Intent userIntent = new Intent(activity, UserActivity.class);
                    userIntent.putExtra("fragment", FRAGMENT_HISTORY);
                    startActivity(userIntent);
                }
            }
        });

        /*收藏夹*/
        fragment.findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as history, using REQUEST_FAVORITE and FRAGMENT_FAVORITE.
                if (authentication.isAnonymous()) {
                    Intent accountIntent = new Intent(activity, AccountActivity.class);
                    Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                    startActivityForResult(accountIntent, REQUEST_FAVORITE);
                } else {
                    Intent userIntent = new Intent(activity, UserActivity.class);
                    userIntent.putExtra("fragment", FRAGMENT_FAVORITE);
                    startActivity(userIntent);
                }
            }
        });

        /*下载*/
        fragment.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as history, using REQUEST_DOWNLOAD and FRAGMENT_DOWNLOAD.
                if (authentication.isAnonymous()) {
                    Intent accountIntent = new Intent(activity, AccountActivity.class);
                    Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                    startActivityForResult(accountIntent, REQUEST_DOWNLOAD);
                } else {
                    Intent userIntent = new Intent(activity, UserActivity.class);
                    userIntent.putExtra("fragment", FRAGMENT_DOWNLOAD);
                    startActivity(userIntent);
                }
            }
        });

        /*VIP*/
        fragment.findViewById(R.id.my_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When signed out, the return from sign-in uses REQUEST_DISPLAY_NAME and only
                // redraws. When signed in, it opens PaymentActivity, and a RESULT_OK from it
                // triggers a profile refetch.
                if (authentication.isAnonymous()) {
                    Toast.makeText(activity, R.string.text_auth_msg, Toast.LENGTH_LONG).show();
                    Intent accountIntent = new Intent(activity, AccountActivity.class);
                    startActivityForResult(accountIntent, REQUEST_DISPLAY_NAME);
                } else {
                    Intent intent = new Intent(activity, PaymentActivity.class);
                    startActivityForResult(intent, REQUEST_VIP);
                }
            }
        });

        /*更多*/
        fragment.findViewById(R.id.my_discovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DiscoveryActivity.class);
                startActivity(intent);
            }
        });

        ((TextView) fragment.findViewById(R.id.my_flush_summary)).setText(CacheManager.getTotalCacheSize(activity));
        // The summary shows the total cache size from creation on, and it is recomputed after
        // clearAllCache.
        fragment.findViewById(R.id.my_flush).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView summary = fragment.findViewById(R.id.my_flush_summary);

                summary.setText(R.string.pref_my_flush_clearing);

                CacheManager.clearAllCache(activity);

                summary.setText(CacheManager.getTotalCacheSize(activity));
            }
        });

        fragment.findViewById(R.id.my_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LinkActivity.class);
                // The about page opens in LinkActivity at url_host plus url_about, with the row's
                // visible title passed as "title".
                intent.setData(Uri.parse(getString(R.string.url_host) + getString(R.string.url_about)));
                intent.putExtra("title", ((TextView) fragment.findViewById(R.id.my_about_title)).getText());
                startActivity(intent);
            }
        });

        // Looks up this app's own package info. If that fails, the version summary keeps its
        // layout text and the update row gets no click handler.
        try {
            final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            TextView summary = fragment.findViewById(R.id.my_update_summary);
            summary.setText(packageInfo.versionName);

            fragment.findViewById(R.id.my_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the installed versionCode to AppUtil.checkUpdate.
                    AppUtil.checkUpdate(activity, packageInfo.versionCode);
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*设置登录用户信息*/
        if (authentication.isAnonymous()) {
            // The default layout texts stay in place for anonymous users, and the options menu
            // stays off.
            return;
        }

        setViewForAuthentication();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This runs only after setViewForAuthentication has turned the menu on for a signed-in
        // user.
        inflater.inflate(R.menu.menu_my, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                // Signs out, then redraws the signed-out header, which also turns this menu off.
                AuthenticationManager.newInstance(getActivity()).signOut();
                setViewForAuthentication();
                break;
        }

        // Every item, logout included, also goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
