package net.ixdenor.guankaoguanxue;

import android.app.Application;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

public class App extends Application {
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
}
