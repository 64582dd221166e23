/*
 * Lets Flutter code trigger three device actions on Android over a method channel: a 500 ms
 * vibration, forcing the current activity's window to full brightness, and removing that override.
 * registerWith creates the channel and installs a handler that keeps the registrar, which every
 * handled call uses to reach the activity. onMethodCall picks the action by method name and
 * replies with a null success, or with notImplemented for any other name. Each brightness helper
 * reads the window's layout params and writes them back only when the value differs.
 */
package com.util;

import android.content.Context;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AndroidMethodChannelPlugin implements MethodChannel.MethodCallHandler {

    private PluginRegistry.Registrar mRegistrar;

    public AndroidMethodChannelPlugin() {
    }

    public AndroidMethodChannelPlugin(PluginRegistry.Registrar registrar) {
        this.mRegistrar = registrar;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The name must match the channel created on the Dart side, or calls from Flutter never
        // reach this handler.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter.telrinorMethodChannel");
        channel.setMethodCallHandler(new AndroidMethodChannelPlugin(registrar));
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "vibrator":
                //震动
                final Vibrator vibrator = (Vibrator) mRegistrar.activity().getSystemService(
                        Context.VIBRATOR_SERVICE);
                // Devices without a vibrator, or with no vibrator service, skip the vibration, but
                // the call still reports success below.
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(500);
                }
                result.success(null);
                break;
            case "highLight":
                //调高屏幕亮度
                highLight();
                result.success(null);
                break;
            case "lowLight":
                //恢复默认屏幕亮度
                lowLight();
                result.success(null);
                break;
            default:
                // On the Dart side a notImplemented reply surfaces as a MissingPluginException.
                result.notImplemented();
                break;
        }

    }

    //调高屏幕亮度
    private void highLight() {
        Window win = mRegistrar.activity().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // When the window is already at full brightness, nothing is written back, so repeated
        // highLight calls cost nothing.
        if (winParams.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) {
            // Full brightness applies to this window only.
            winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            // Changes to the params take effect on the window only after they are written back
            // through setAttributes.
            win.setAttributes(winParams);
        }
    }

    //取消调高屏幕亮度
    private void lowLight() {
        Window win = mRegistrar.activity().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (winParams.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            // Removing the override gives the window the user's system brightness again.
            winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            win.setAttributes(winParams);
        }
    }


}
