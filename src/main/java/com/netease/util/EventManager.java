package com.netease.util;

import android.content.Context;

import com.netease.mobileanalysis.MobileAgent;

/**
 * Hands user events to the analytics agent.
 */
public class EventManager {

    /**
     * Passes eventId and label to the agent unchanged, with no checks of its own.
     */
    public static void CollectEvent(Context context, String eventId, String label) {
        MobileAgent.setEvent(context, eventId, label);
    }
}
