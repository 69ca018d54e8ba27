package jp.pelleria.support;

import android.app.Activity;
import android.view.View;

/**
 * Sizes in pixels of the screen and of the activity's content view.
 */
public class DisplayInfo {
    private final Activity activity;

    public DisplayInfo(Activity activity) {
        this.activity = activity;
    }

    /**
     * 画面の幅
     */
    public int getWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Android gives 0 before the content view is laid out, such as during onCreate. getWidth has
     * the screen size even then.
     */
    public int getViewWidth() {
        return getContentView().getWidth();
    }

    public int getViewHeight() {
        return getContentView().getHeight();
    }

    private View getContentView() {
        return activity.findViewById(android.R.id.content);
    }
}
