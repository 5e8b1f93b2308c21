// Stand-in for the mobile analytics SDK: records nothing, sends nothing; see README.
package com.netease.mobileanalysis;

import android.content.Context;

public class MobileAgent {

    public static void getErrorOnCreate(Context context) {
    }

    public static void sessionStart(Context context) {
    }

    public static void setEvent(Context context, String eventId, String label) {
    }
}
