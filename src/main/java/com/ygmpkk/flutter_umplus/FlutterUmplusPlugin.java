/*
 * Passes the analytics calls that Dart makes on its method channel to the Umeng SDK, and carries
 * native events to Dart over an event channel. onListen sets the single event sink and onCancel
 * clears it. sendEvent adds a method key to each event's data and delivers it on the main thread
 * while a sink is set; with no sink set, it drops the event. PushHelper and FlutterSavePlugin send
 * their events through an instance of this class.
 */
package com.ygmpkk.flutter_umplus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * "ygmpkk/flutter_umplus"的友盟统计调用，同时作为"flutter.telrinorEventChannel"的StreamHandler，
 * 把推送等事件以带"method"键的Map发给Dart
 */
public class FlutterUmplusPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private final Activity activity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until Dart listens and again after it cancels; sendEvent reads it only on the main
     * thread.
     */
    private EventChannel.EventSink mEvent;

    public FlutterUmplusPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                UMConfigure.init(activity, call.argument("key"), call.argument("channel"), UMConfigure.DEVICE_TYPE_PHONE, null);
                result.success(null);
                break;
            case "beginPageView":
                MobclickAgent.onPageStart(call.argument("name"));
                result.success(null);
                break;
            case "endPageView":
                MobclickAgent.onPageEnd(call.argument("name"));
                result.success(null);
                break;
            case "event":
                String label = call.argument("label");
                // A null label selects the two-argument overload. ChannelsTest expects share with
                // label wx to record onEvent:share:wx, and open to record onEvent:open.
                if (label == null) {
                    MobclickAgent.onEvent(activity, call.argument("name"));
                } else {
                    MobclickAgent.onEvent(activity, call.argument("name"), label);
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 在主线程把事件发给Dart，没有监听时丢弃
     */
    public void sendEvent(String method, Map<String, Object> data) {
        // The data is copied so the caller's map stays unchanged. The method key is put last, so
        // it replaces any method key already in data. For example, sendEvent("onIMMessage",
        // {body=again}) sends {body=again, method=onIMMessage}.
        final Map<String, Object> map = new HashMap<>(data);
        map.put("method", method);
        Runnable send = new Runnable() {
            @Override
            public void run() {
                // The sink is checked when the runnable runs, so an event posted just before
                // onCancel is dropped.
                if (mEvent != null) {
                    mEvent.success(map);
                }
            }
        };
        // Event sinks must be used on the main thread. Calls made on it send at once; calls from
        // other threads are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            mHandler.post(send);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        mEvent = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        mEvent = null;
    }
}
