/*
 * Serves the save channel for Dart: it stores the H5 token, opens H5Activity with a URL and hands
 * out the chat message the app was opened with. It also listens for new intents on its activity.
 * Any intent that carries a body extra goes to Dart as an onIMMessage event through the given
 * FlutterUmplusPlugin, whose event sink delivers it. The channel is registered when the plugin is
 * attached to the engine, and the intent listener is added each time an activity binding arrives.
 */
package com.util.config;

import android.app.Activity;
import android.content.Intent;

import com.example.bazi_flutter_app.MainActivity;
import com.telrinor.guangyan.activity.H5Activity;
import com.ygmpkk.flutter_umplus.FlutterUmplusPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * "flutter.telrinorSaveChannel": 保存H5的token、打开H5页面、取打开应用的聊天消息；
 * 新的聊天消息Intent通过FlutterUmplusPlugin发给Dart
 */
public class FlutterSavePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.NewIntentListener {

    private final Activity activity;
    private final FlutterUmplusPlugin umplusPlugin;

    public FlutterSavePlugin(Activity activity, FlutterUmplusPlugin umplusPlugin) {
        this.activity = activity;
        this.umplusPlugin = umplusPlugin;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "saveToken":
                // Stored in SharedPreferences through H5Activity's helpers; ChannelsTest reads it
                // back under H5_TK in h5_config.
                H5Activity.MyJavascriptInterface.setSrToken(H5Activity.MyJavascriptInterface.newSP(activity), call.argument("token"));
                result.success(null);
                break;
            case "openH5":
                // Uses the activity given to the constructor, not one taken from a binding.
                Intent intent = new Intent(activity, H5Activity.class);
                intent.putExtra("url", (String) call.argument("url"));
                activity.startActivity(intent);
                result.success(null);
                break;
            case "pickIMMessage":
                // Answers with the message only when pickIMMessage reports one. ChannelsTest shows
                // that a second pick then answers null.
                result.success(MainActivity.pickIMMessage() ? MainActivity.getNotificationMsg() : null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Returning true marks the intent as handled; intents without a body extra are left to
        // other listeners.
        if (intent.hasExtra("body")) {
            Map<String, Object> data = new HashMap<>();
            data.put("body", intent.getStringExtra("body"));
            umplusPlugin.sendEvent("onIMMessage", data);
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        new MethodChannel(binding.getBinaryMessenger(), "flutter.telrinorSaveChannel").setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The listener is added to the binding handed over here as well, so new intents still
        // arrive after a configuration change.
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
