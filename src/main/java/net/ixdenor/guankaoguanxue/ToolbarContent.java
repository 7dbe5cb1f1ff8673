/*
 * Provides the bottom toolbar for one article. The article's JSON comes in as a string argument
 * through newInstance and is parsed in onCreate. The comment hint opens comments, and the menu
 * opens comments, toggles the favorite flag, or shows a share board built from the article's link,
 * title, description and image. Comment and favorite need a signed-in user; an anonymous one gets
 * a toast and is sent to AccountActivity with a request code. The favorite toggle runs on a worker
 * thread, and the stored flag and star icon change only on a non-null response, with the icon
 * change posted back through a Handler.
 */
package net.ixdenor.guankaoguanxue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarContent extends Fragment {
    /**
     * Request codes that tag the sign-in screen started from the comment item and the favorite
     * item.
     */
    private static final int REQUEST_COMMENT = 0;
    private static final int REQUEST_FAVORITE = 1;
    /**
     * Parsed article. Its isFavorited key is rewritten in place after each successful toggle, so
     * the next toggle reads the new state.
     */
    private JSONObject article;

    /**
     * The article travels as a JSON string in the arguments bundle, which the framework keeps when
     * it re-creates the fragment.
     */
    public static ToolbarContent newInstance(String json) {
        ToolbarContent fragment = new ToolbarContent();
        Bundle args = new Bundle();
        args.putString("json", json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // A JSONException is caught and ignored, which leaves article null.
                article = new JSONObject(getArguments().getString("json"));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.content_toolbar, container, false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            final AuthenticationManager authentication = AuthenticationManager.newInstance(activity);
            // A Handler built on the UI thread runs posted work on that thread, which the worker
            // thread below relies on to change the menu icon.
            final Handler handler = new Handler();
            final Toolbar toolbar = fragment.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.menu_toolbar);
            // The filled star is set only when a user is signed in and the article is marked
            // favorited; otherwise the menu's default icon stays.
            if (authentication.isAuthenticated() && article.optBoolean("isFavorited"))
                toolbar.getMenu().findItem(R.id.toolbar_favorite).setIcon(R.mipmap.ic_action_star_filled_24dp);
            final String id = article.optString("id");

            fragment.findViewById(R.id.commentHint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment hint passes true to AppUtil.comments, while the comment menu
                    // item passes false.
                    AppUtil.comments(activity, id, true);
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.toolbar_comment:
                            if (authentication.isAnonymous()) {
                                Intent intent = new Intent(activity, AccountActivity.class);
                                Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                                // Calling startActivityForResult on the fragment rather than the
                                // activity routes the result back to this fragment.
                                startActivityForResult(intent, REQUEST_COMMENT);
                            } else AppUtil.comments(activity, id, false);
                            break;
                        case R.id.toolbar_favorite:
                            if (authentication.isAnonymous()) {
                                Intent intent = new Intent(activity, AccountActivity.class);
                                Toast.makeText(activity, R.string.text_auth_message, Toast.LENGTH_LONG).show();
                                startActivityForResult(intent, REQUEST_FAVORITE);
                            } else {
                                // The favorite request is blocking, so it runs off the UI thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The new value is the opposite of the stored flag; a
                                        // missing key reads as false, so the first toggle requests
                                        // true.
                                        final Boolean isFavorited = !article.optBoolean("isFavorited");
                                        JSONObject response = AppUtil.favorite(activity, activity.getString(R.string.url_root) + activity.getString(R.string.url_favorite_article, id), isFavorited);
                                        // A null response leaves both the stored flag and the icon
                                        // unchanged.
                                        if (null != response) {
                                            try {
                                                article.put("isFavorited", isFavorited);
                                            } catch (JSONException e) {
                                            }
                                            // Menu item icons must be changed on the UI thread,
                                            // hence the post.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    item.setIcon(isFavorited ? R.mipmap.ic_action_star_filled_24dp : R.mipmap.ic_action_star_24dp);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                            break;
                        case R.id.toolbar_share:
                            // The board uses the app's background color and hides its cancel
                            // button and indicator.
                            ShareBoardConfig config = new ShareBoardConfig();
                            config.setShareboardBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackground));
                            config.setCancelButtonVisibility(false);
                            config.setIndicatorVisibility(false);
                            // Missing keys give empty strings for the link, title, description and
                            // image URL.
                            UMWeb web = new UMWeb(article.optString("shareUrl"));
                            web.setTitle(article.optString("title"));
                            web.setDescription(article.optString("description"));
                            web.setThumb(new UMImage(activity, article.optString("image")));
                            // Only the four platforms listed here appear on the board. Of the
                            // callbacks, only onError acts.
                            new ShareAction(activity)
                                    .withMedia(web)
                                    .setDisplayList(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setCallback(new UMShareListener() {
                                        @Override
                                        public void onStart(SHARE_MEDIA platform) {

                                        }

                                        @Override
                                        public void onResult(SHARE_MEDIA platform) {

                                        }

                                        @Override
                                        public void onError(SHARE_MEDIA platform, Throwable t) {
                                            UMShareAPI shareAPI = UMShareAPI.get(activity);
                                            // If the target app is installed, the share itself
                                            // failed and a generic error toast shows; otherwise
                                            // the toast names the app to install.
                                            if (shareAPI.isInstall(activity, platform))
                                                Toast.makeText(activity, R.string.text_share_error, Toast.LENGTH_LONG).show();
                                            else {
                                                // Platforms outside the two groups keep the empty
                                                // name, so the not-installed toast shows with a
                                                // blank app name.
                                                String appName = "";
                                                switch (platform) {
                                                    case WEIXIN:
                                                    case WEIXIN_CIRCLE:
                                                    case WEIXIN_FAVORITE:
                                                        appName = getString(R.string.umeng_socialize_text_weixin_key);
                                                        break;
                                                    case QQ:
                                                    case QZONE:
                                                        appName = getString(R.string.umeng_socialize_text_qq_key);
                                                        break;
                                                }
                                                Toast.makeText(activity, getString(R.string.text_share_not_installed, appName), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onCancel(SHARE_MEDIA platform) {

                                        }
                                    })
                                    .open(config);
                            break;
                    }
                    // False is returned for every item, so the click is not reported as consumed.
                    return false;
                }
            });
        }
        return fragment;
    }
}
