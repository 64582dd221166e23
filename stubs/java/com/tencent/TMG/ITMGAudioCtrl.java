// Plain stand-in for the GME audio control: keeps the switches set; no audio device here, so
// stream levels are 0. Mic = capture + send, speaker = play + receive. Not the vendor's code.
package com.tencent.TMG;

public class ITMGAudioCtrl {
    private final ITMGContext context;
    private boolean capture;
    private boolean play;
    private boolean recv;
    private boolean send;

    ITMGAudioCtrl(ITMGContext context) {
        this.context = context;
    }

    private boolean ready() {
        return context.identifier != null;
    }

    public int EnableAudioCaptureDevice(boolean enable) {
        if (!ready()) {
            return 2;
        }
        capture = enable;
        return 0;
    }

    public boolean IsAudioCaptureDeviceEnabled() {
        return capture;
    }

    public int EnableAudioPlayDevice(boolean enable) {
        if (!ready()) {
            return 2;
        }
        play = enable;
        return 0;
    }

    public boolean IsAudioPlayDeviceEnabled() {
        return play;
    }

    public int EnableAudioRecv(boolean enable) {
        if (!ready()) {
            return 2;
        }
        recv = enable;
        return 0;
    }

    public boolean IsAudioRecvEnabled() {
        return recv;
    }

    public int EnableAudioSend(boolean enable) {
        if (!ready()) {
            return 2;
        }
        send = enable;
        return 0;
    }

    public boolean IsAudioSendEnabled() {
        return send;
    }

    public int EnableMic(boolean enable) {
        return EnableAudioCaptureDevice(enable) | EnableAudioSend(enable);
    }

    public int GetMicState() {
        return capture && send ? 1 : 0;
    }

    public int EnableSpeaker(boolean enable) {
        return EnableAudioPlayDevice(enable) | EnableAudioRecv(enable);
    }

    public int GetSpeakerState() {
        return play && recv ? 1 : 0;
    }

    public int GetSendStreamLevel() {
        return 0;
    }

    /**
     * The identifier is ignored here, while GME reports the level of that user's stream.
     */
    public int GetRecvStreamLevel(String identifier) {
        return 0;
    }
}
