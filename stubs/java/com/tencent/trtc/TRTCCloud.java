// Plain stand-in for the TRTC voice SDK: keeps the state calls set and answers room entry and
// exit on the main thread; no voice service or audio device. Not the vendor's code.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class TRTCCloud {
    private static TRTCCloud instance;
    private volatile TRTCCloudListener listener;
    private boolean localAudio;
    private boolean remoteMuted;
    private int volumeInterval;
    private String experimental;
    private TRTCCloudDef.TRTCParams params;
    private int scene;

    /**
     * The context is ignored here and only the fields below change: no audio device is opened and
     * no voice service is reached.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void startLocalAudio() {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void muteAllRemoteAudio(boolean mute) {
        remoteMuted = mute;
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeInterval = intervalMs;
    }

    public void callExperimentalAPI(String json) {
        experimental = json;
    }

    /**
     * No network: onEnterRoom always gets the elapsed milliseconds, never the negative error code
     * the real SDK reports when entry fails.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        this.params = params;
        this.scene = scene;
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                l.onEnterRoom(SystemClock.elapsedRealtime() - start);
            }
        });
    }

    public void exitRoom() {
        params = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                l.onExitRoom(0);
            }
        });
    }

    public boolean isLocalAudioStarted() {
        return localAudio;
    }

    public boolean isAllRemoteAudioMuted() {
        return remoteMuted;
    }

    public int getAudioVolumeEvaluation() {
        return volumeInterval;
    }

    public String getExperimentalAPI() {
        return experimental;
    }

    public TRTCCloudDef.TRTCParams getRoomParams() {
        return params;
    }

    public int getScene() {
        return scene;
    }
}
