/*
 * Robolectric tests that start MainActivity through Host and call its channels as the Dart side
 * would, checking the answers and side effects. They cover native module calls answered through
 * the core, the stored device id and the manifest channel, analytics events, push events,
 * vibration and brightness, token saving and H5 opening, and chat messages delivered on start and
 * on a new intent.
 */
package com.example.bazi_flutter_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.telrinor.guangyan.activity.H5Activity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The channels MainActivity opens, called as the Dart side would. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * data is a JSON string naming the module, method and args that reached the core. args is
     * compared as text, so a map argument must match its toString form, for example {year=1990}.
     */
    private static void assertCore(String module, String method, String args, Object data) throws Exception {
        JSONObject json = new JSONObject((String) data);
        assertEquals(module, json.getString("module"));
        assertEquals(method, json.getString("method"));
        assertEquals(args, json.getString("args"));
    }

    @Test
    public void nativeModulesAnswerThroughTheCore() throws Exception {
        MainActivity activity = Host.start(new Intent());
        Map<String, Object> args = Host.map("year", 1990);
        // A map argument yields a reply map holding ret 0, an empty error and the core's data.
        Map<?, ?> reply = (Map<?, ?>) Host.call(activity, "DataMoudle", "getInfo", args).value;
        assertEquals(0, reply.get("ret"));
        assertEquals("", reply.get("error"));
        assertCore("DataMoudle", "getInfo", args.toString(), reply.get("data"));

        // With a list argument, the first element is passed to the core as args. A second element
        // of 1 returns the data alone, while 0 returns it wrapped like the map reply.
        Object data = Host.call(activity, "CalendarModule", "lunar", Arrays.asList("p1", 1)).value;
        assertCore("CalendarModule", "lunar", "p1", data);
        reply = (Map<?, ?>) Host.call(activity, "CalendarModule", "lunar", Arrays.asList("p0", 0)).value;
        assertEquals(0, reply.get("ret"));
        assertEquals("", reply.get("error"));
        assertCore("CalendarModule", "lunar", "p0", reply.get("data"));
    }

    @Test
    public void deviceIdIsStableAndChannelComesFromManifest() {
        MainActivity activity = Host.start(new Intent());
        String id = (String) Host.call(activity, "AndroidDeviceModule", "getDeviceId", null).value;
        // The round trip through UUID shows the id is in canonical lowercase UUID form.
        assertEquals(id, java.util.UUID.fromString(id).toString());
        assertEquals(id, Host.call(activity, "AndroidDeviceModule", "getDeviceId", null).value);
        // A second activity reads the same id, because it is kept in app preferences and not in
        // the activity.
        assertEquals(id, Host.call(Host.start(new Intent()), "AndroidDeviceModule", "getDeviceId", null).value);
        assertEquals("oppo", Host.call(activity, "AndroidDeviceModule", "getChannel", null).value);
        assertTrue(Host.call(activity, "AndroidDeviceModule", "getModel", null).notImplemented);
    }

    @Test
    public void analyticsEventsReachUmeng() {
        MainActivity activity = Host.start(new Intent());
        // Cleared after start so that only the two calls below are compared.
        MobclickAgent.calls().clear();
        Host.call(activity, "ygmpkk/flutter_umplus", "event", Host.map("name", "share", "label", "wx"));
        Host.call(activity, "ygmpkk/flutter_umplus", "event", Host.map("name", "open"));
        // The labelled event uses the three-argument onEvent and the unlabelled one the
        // two-argument form.
        assertEquals(Arrays.asList("onEvent:share:wx", "onEvent:open"), MobclickAgent.calls());
    }

    @Test
    public void pushMessageAndClickReachDart() {
        MainActivity activity = Host.start(new Intent());
        // Listens before the handlers run, because sendEvent drops events while no sink is set.
        Host.Events events = Host.listen(activity, "flutter.telrinorEventChannel");
        Application app = RuntimeEnvironment.getApplication();
        UMessage msg = new UMessage();
        msg.custom = "c1";
        msg.extra.put("k", "v");
        // Calls the handlers registered on PushAgent directly, as the SDK would when a message is
        // delivered.
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, msg);
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        // Runs anything sendEvent posted to the main looper before the events are counted.
        Host.idle(0);
        assertEquals(2, events.size());
        for (int i = 0; i < 2; i++) {
            Map<?, ?> event = (Map<?, ?>) events.get(i);
            // Events arrive in call order, each carrying its method and the message's custom and
            // extra fields.
            assertEquals(i == 0 ? "onMessage" : "onNotificationClick", event.get("method"));
            assertEquals("c1", event.get("custom"));
            assertEquals(Collections.singletonMap("k", "v"), event.get("extra"));
        }
    }

    @Test
    public void methodChannelVibratesAndSetsBrightness() {
        MainActivity activity = Host.start(new Intent());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(true);
        assertTrue(Host.call(activity, "flutter.telrinorMethodChannel", "vibrator", null).done);
        // The vibrator method runs a 500 ms vibration.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        Host.call(activity, "flutter.telrinorMethodChannel", "highLight", null);
        // highLight sets full brightness (1); lowLight sets -1, which hands brightness back to the
        // system setting.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        Host.call(activity, "flutter.telrinorMethodChannel", "lowLight", null);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void saveTokenAndOpenH5() {
        MainActivity activity = Host.start(new Intent());
        Host.call(activity, "flutter.telrinorSaveChannel", "saveToken", Host.map("token", "tk1"));
        assertEquals("tk1", activity.getSharedPreferences("h5_config", Context.MODE_PRIVATE).getString("H5_TK", null));
        Host.call(activity, "flutter.telrinorSaveChannel", "openH5", Host.map("url", "https://example.com/a"));
        // openH5 starts H5Activity with the URL as its url extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/a", started.getStringExtra("url"));
    }

    @Test
    public void chatNotificationReachesDartOnStartAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("body", "hello")).setup();
        MainActivity activity = controller.get();
        assertEquals("hello", Host.call(activity, "flutter.telrinorSaveChannel", "pickIMMessage", null).value);
        // The message is handed out only once; a second pick still answers, but with null.
        Host.Reply again = Host.call(activity, "flutter.telrinorSaveChannel", "pickIMMessage", null);
        assertTrue(again.done);
        assertNull(again.value);

        Host.Events events = Host.listen(activity, "flutter.telrinorEventChannel");
        // A new intent with a body both sends onIMMessage to listeners and leaves the message to
        // be picked again.
        controller.newIntent(new Intent().putExtra("body", "again"));
        Host.idle(0);
        // The event is the intent's body plus the method key that sendEvent adds.
        assertEquals(Collections.singletonList(Host.map("method", "onIMMessage", "body", "again")), events);
        assertEquals("again", Host.call(activity, "flutter.telrinorSaveChannel", "pickIMMessage", null).value);
    }
}
