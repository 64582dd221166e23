// Plain stand-in for the Umeng common SDK: records the init calls made; not the vendor's code.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        CALLS.add("init:" + appKey + ":" + channel + ":" + deviceType);
    }

    public static List<String> calls() {
        return CALLS;
    }
}
