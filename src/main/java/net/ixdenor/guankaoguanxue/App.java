package net.ixdenor.guankaoguanxue;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

public class App extends Application {
    private RequestQueue requestQueue;

    /**
     * Platform keys are set in the constructor, before onCreate initialises the share API.
     */
    public App() {
        // init share platform config
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UMShareAPI.get(this); // init umeng share api
    }

    /**
     * The one request queue that every screen shares, so that no screen leaves threads behind.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        App app = (App) context.getApplicationContext();
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }
}
