package com.netease.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.List;

/**
 * Queries against the system: installed activities and system settings.
 */
public class SystemUtils {

    /**
     * The activities that accept ACTION_SEND of the given MIME type.
     */
    public static List<ResolveInfo> getShareTargets(Context context, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // Flags 0 means no MATCH_DEFAULT_ONLY filter. The list is empty when nothing accepts the
        // type.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * The system screen brightness, 0..255; 255 when the setting is not there.
     */
    public static int getScreenBrightness(Context context) {
        // 255 is used only when the setting is absent; a stored value comes back as it is.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
