/*
 * Drives the GME and TRTC voice plugins of MainActivity through their method channels with
 * Host.call and collects their event channels with Host.listen, the way the Dart side would. The
 * GME room test goes androidInit, Init, EnterRoom, then idles so that queued room events are
 * delivered, checks them and the stream levels, and tears down in reverse order. A second GME test
 * shows that a call made before androidInit answers -1. The TRTC test checks the local audio
 * switch, the enter and exit events, and the room parameters. The last test makes both services
 * unbindable and checks that uninit and the activity's destroy each release a pending bind.
 */
package com.example.bazi_flutter_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.util.gme.GMEService;
import com.util.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The GME and TRTC voice rooms through their channels, as the Dart side uses them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String GME = "flutter.GMEMethodChannel";
    private static final String TRTC = "flutter.TRTCMethodChannel";

    /** The data of the first event of this type, or null. */
    private static Map<?, ?> gmeEvent(List<Object> events, ITMG_MAIN_EVENT_TYPE type) {
        for (Object event : events) {
            // Each GME event is a map whose "type" holds the enum ordinal as a boxed Integer and
            // whose "data" holds the payload. An event that is not a map throws ClassCastException
            // here.
            if (Integer.valueOf(type.ordinal()).equals(((Map<?, ?>) event).get("type"))) {
                return (Map<?, ?>) ((Map<?, ?>) event).get("data");
            }
        }
        return null;
    }

    @Test
    public void gmeRoomFromInitToUninit() {
        MainActivity activity = Host.start(new Intent());
        Host.Events events = Host.listen(activity, "flutter.GMEEventChannel");
        assertEquals(true, Host.call(activity, GME, "androidInit", null).value);
        assertEquals(0, Host.call(activity, GME, "Init", Host.map("sdkAppId", "1400000000", "identifier", "42")).value);
        assertEquals(0, Host.call(activity, GME, "EnterRoom", Host.map("roomId", "room1", "roomType", 1, "auth", "key")).value);
        // EnterRoom only queues its events in ITMGContext, so they reach the event channel only
        // after the main looper has run the polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // polling runs every 33 ms
        assertEquals(0, gmeEvent(events, ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM).get("result"));
        // The user list holds just the identifier "42" that was passed to Init.
        assertEquals(Collections.singletonList("42"),
                gmeEvent(events, ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE).get("user_list"));
        Map<String, Object> users = Host.map("42", 5, "7", 5);
        // Every user in the map comes back with level 0, because ITMGAudioCtrl reports 0 for every
        // stream.
        assertEquals(Host.map("42", 0, "7", 0), Host.call(activity, GME, "GetStreamLevel", Host.map("identifier", "42", "users", users)).value);
        assertEquals(0, Host.call(activity, GME, "ExitRoom", null).value);
        assertEquals(0, Host.call(activity, GME, "Uninit", null).value);
        assertEquals(true, Host.call(activity, GME, "androidUninit", null).value);
    }

    @Test
    public void gmeCallsBeforeAndroidInitAnswerMinusOne() {
        MainActivity activity = Host.start(new Intent());
        // androidInit was never called, so the plugin answers -1 without entering a room.
        assertEquals(-1, Host.call(activity, GME, "EnterRoom", Host.map("roomId", "room1", "roomType", 1, "auth", "key")).value);
    }

    @Test
    public void trtcRoomFromInitToUnInit() {
        MainActivity activity = Host.start(new Intent());
        Host.Events events = Host.listen(activity, "flutter.TRTCEventChannel");
        TRTCCloud cloud = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
        assertEquals(true, Host.call(activity, TRTC, "init", null).value);
        // Stopping and then starting shows that each call really switches the local audio of the
        // shared TRTCCloud.
        Host.call(activity, TRTC, "stopLocalAudio", null);
        assertFalse(cloud.isLocalAudioStarted());
        Host.call(activity, TRTC, "startLocalAudio", null);
        assertTrue(cloud.isLocalAudioStarted());

        Host.call(activity, TRTC, "enterRoom", Host.map("userSig", "sig", "roomId", 1, "sdkAppId", 1400000000, "role", 20, "userId", "u"));
        // Read with no idling in between, so onEnterRoom must already be on the event list when
        // enterRoom returns.
        assertEquals("onEnterRoom", ((Map<?, ?>) events.get(0)).get("method"));
        TRTCCloudDef.TRTCParams params = cloud.getRoomParams();
        assertEquals("u", params.userId);
        assertTrue(params.businessInfo.contains("pure_audio_push_mod"));
        Host.call(activity, TRTC, "exitRoom", null);
        // The second event is onExitRoom with reason 0.
        assertEquals(Host.map("method", "onExitRoom", "reason", 0), events.get(1));
        assertEquals(true, Host.call(activity, TRTC, "unInit", null).value);
    }

    /** A bind that has not connected is unbound and its service stopped by uninit and by the activity's end. */
    @Test
    public void pendingBindsAreReleasedByUninitAndByTheActivitysEnd() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // With both services unbindable, the binds that androidInit and init start never connect.
        shadow.declareComponentUnbindable(new ComponentName(app, GMEService.class));
        shadow.declareComponentUnbindable(new ComponentName(app, MediaService.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[][] plugins = {{GME, "androidInit", "androidUninit", GMEService.class.getName()},
                {TRTC, "init", "unInit", MediaService.class.getName()}};
        List<Host.Reply> waiting = new ArrayList<>();
        for (String[] plugin : plugins) {
            Host.Reply init = new Host.Reply();
            // Uses invokeMethod directly so the Reply can be inspected later, since init does not
            // answer until its bind resolves.
            Host.messenger(activity).invokeMethod(plugin[0], plugin[1], null, init);
            // Uninit answers true, answers the pending init with false, and stops that plugin's
            // service.
            assertEquals(true, Host.call(activity, plugin[0], plugin[2], null).value);
            assertEquals(false, init.value);
            assertEquals(plugin[3], shadow.getNextStoppedService().getComponent().getClassName());
            // A second init is left pending, for the activity's destroy to release.
            init = new Host.Reply();
            Host.messenger(activity).invokeMethod(plugin[0], plugin[1], null, init);
            waiting.add(init);
        }
        // Both pending binds are still registered before destroy.
        assertEquals(2, shadow.getBoundServiceConnections().size());
        // Destroy must unbind both pending binds, answer each waiting init with false, and stop
        // the services in plugin order.
        controller.destroy();
        assertTrue(shadow.getBoundServiceConnections().isEmpty());
        for (int i = 0; i < plugins.length; i++) {
            assertEquals(false, waiting.get(i).value);
            assertEquals(plugins[i][3], shadow.getNextStoppedService().getComponent().getClassName());
        }
    }
}
