/*
 * Installs push handlers that forward notification clicks and custom messages to Dart as events
 * through FlutterUmplusPlugin.sendEvent. Each event carries the message's title, text, custom and
 * extra fields.
 */
package com.util.push;

import android.content.Context;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.ygmpkk.flutter_umplus.FlutterUmplusPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟推送的点击和消息通过FlutterUmplusPlugin发给Dart
 */
public class PushHelper {

    public static void setNotificationClickHandler(final FlutterUmplusPlugin plugin, Context context) {
        PushAgent.getInstance(context).setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void handleMessage(Context context, UMessage msg) {
                // The default click handling runs first, then the event is sent; sendEvent moves
                // the delivery to the main thread if needed.
                super.handleMessage(context, msg);
                plugin.sendEvent("onNotificationClick", toMap(msg));
            }
        });
    }

    public static void setMessageHandler(final FlutterUmplusPlugin plugin, Context context) {
        PushAgent.getInstance(context).setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                plugin.sendEvent("onMessage", toMap(msg));
            }
        });
    }

    /**
     * sendEvent adds the method key to a copy, so this map holds only the message fields.
     */
    private static Map<String, Object> toMap(UMessage msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", msg.title);
        map.put("text", msg.text);
        map.put("custom", msg.custom);
        map.put("extra", msg.extra);
        return map;
    }
}
