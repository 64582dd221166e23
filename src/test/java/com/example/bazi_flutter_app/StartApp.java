package com.example.bazi_flutter_app;

import android.content.Intent;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, MainActivity under Robolectric, and plays the Dart side once: sends the call
 * named by -Dchannel, -Dmethod and -Darguments (JSON), then prints the reply and the events of
 * that plugin's event channel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String channel = System.getProperty("channel", "AndroidDeviceModule");
        String method = System.getProperty("method", "getDeviceId");
        Object arguments = Host.fromJson(new JSONTokener(System.getProperty("arguments", "null")).nextValue());
        MainActivity activity = Host.start(new Intent());
        String eventChannel = channel.startsWith("flutter.GME") ? "flutter.GMEEventChannel"
                : channel.startsWith("flutter.TRTC") ? "flutter.TRTCEventChannel" : "flutter.telrinorEventChannel";
        Host.Events events = Host.listen(activity, eventChannel);
        Host.Reply reply = Host.call(activity, channel, method, arguments);
        Host.idle(500);
        System.out.println(channel + "." + method + " -> " + (reply.notImplemented ? "not implemented"
                : reply.error != null ? reply.error : reply.done ? String.valueOf(reply.value) : "no reply"));
        for (Object event : events) {
            System.out.println(eventChannel + " event: " + event);
        }
    }
}
