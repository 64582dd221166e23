// Plain stand-in for the TXLivePlayer (no player here): keeps its config; not the vendor's code.
package com.tencent.rtmp;

import android.content.Context;

public class TXLivePlayer {
    private TXLivePlayConfig config;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public TXLivePlayConfig getConfig() {
        return config;
    }
}
