// Stand-in for the Umeng share SDK (not served by any registry): how the share board looks.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public int backgroundColor = 0xFFFFFFFF;
    public boolean cancelButtonVisible = true;
    public boolean indicatorVisible = true;

    public void setShareboardBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCancelButtonVisibility(boolean visible) {
        cancelButtonVisible = visible;
    }

    public void setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
    }
}
