// Plain stand-in for the TXLivePlayer play config: keeps what is set; not the vendor's code.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    private boolean enableMessage;

    public void setEnableMessage(boolean enable) {
        enableMessage = enable;
    }

    public boolean isEnableMessage() {
        return enableMessage;
    }
}
