package com.pelderix.util;

import android.app.Activity;

public class Native {
    public interface Hander {
        void handler(int code, String module, String message);
    }

    public Native(Activity paramActivity) {
        init(paramActivity
                .getApplication()
                .getApplicationContext()
                .getExternalFilesDir("").getAbsolutePath() + "/bazi.db");
    }

    static {
        String lib = "BaZiCore";
        System.loadLibrary(lib);
    }

    public native void init(String paramString);

    public native void callModule(String paramString1, String paramString2, String paramString3, Hander paramHander);
}
