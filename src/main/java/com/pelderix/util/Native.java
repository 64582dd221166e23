/*
 * Wraps the BaZiCore native library, loaded once with the class; the constructor calls init with a
 * bazi.db path under external files, before callModule calls.
 */
package com.pelderix.util;

import android.app.Activity;

public class Native {
    public interface Hander {
        void handler(int code, String data, String error);
    }

    public Native(Activity activity) {
        init(activity
                .getApplication()
                .getApplicationContext()
                .getExternalFilesDir("").getAbsolutePath() + "/bazi.db");
    }

    static {
        System.loadLibrary("BaZiCore");
    }

    public native void init(String dbPath);

    public native void callModule(String module, String method, String args, Hander handler);
}
