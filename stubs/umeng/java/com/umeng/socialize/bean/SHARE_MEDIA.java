// Stand-in for the Umeng share SDK (not served by any registry): the share platforms the app names,
// each with the app package that shares to it and the SDK string that names it.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm", "umeng_socialize_text_weixin_key"),
    WEIXIN_CIRCLE("com.tencent.mm", "umeng_socialize_text_weixin_circle_key"),
    WEIXIN_FAVORITE("com.tencent.mm", "umeng_socialize_text_weixin_fav_key"),
    QQ("com.tencent.mobileqq", "umeng_socialize_text_qq_key"),
    QZONE("com.tencent.mobileqq", "umeng_socialize_text_qq_zone_key");

    final String packageName;
    final String label;

    SHARE_MEDIA(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }
}
