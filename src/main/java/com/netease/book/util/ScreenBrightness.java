package com.netease.book.util;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenBrightness {

    /**
     * Sets the activity window's brightness, value 0..255 (255 is full brightness).
     */
    public static void setBrightness(Activity activity, int value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // For example, 128 gives about 0.5. A negative value means no override, so the system
        // brightness applies.
        lp.screenBrightness = value / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
