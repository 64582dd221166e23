// Plain stand-in for Umeng analytics: records each call made; not the vendor's code.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    /**
     * Calls are only recorded here, readable through calls(); nothing is sent to Umeng.
     */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void onPageStart(String page) {
        CALLS.add("onPageStart:" + page);
    }

    public static void onPageEnd(String page) {
        CALLS.add("onPageEnd:" + page);
    }

    public static void onEvent(Context context, String eventId) {
        CALLS.add("onEvent:" + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        CALLS.add("onEvent:" + eventId + ":" + label);
    }

    public static void onKillProcess(Context context) {
        CALLS.add("onKillProcess");
    }

    public static List<String> calls() {
        return CALLS;
    }
}
