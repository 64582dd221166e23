/*
 * Hosts the Flutter engine and answers several method channels with native work. DataMoudle and
 * CalendarModule calls run one at a time on a single-thread executor, which forwards them to the
 * Native object's callModule. Its callback hands each reply to sendCallResult, which posts it to a
 * Handler so handleMessage calls success on the handler's thread. AndroidDeviceModule and
 * AndroidCheckUpdate reply directly in their handlers. Intents carrying a "body" extra are
 * recorded in static fields that other code polls through pickIMMessage and getNotificationMsg.
 */
package com.example.bazi_flutter_app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.common.app.AppUpdateUtils;
import com.common.app.aidl.IVersionInfo;
import com.common.app.aidl.RemoteAppCheckCallback;
import com.common.widget.ToastHelper;
import com.pelderix.util.Native;
import com.util.AndroidMethodChannelPlugin;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.util.config.FlutterSavePlugin;
import com.util.device.DeviceUuidFactory;
import com.util.gme.GMEVoicePlugin;
import com.util.media.TRTCVoicePlugin;
import com.util.push.PushHelper;
import com.ygmpkk.flutter_umplus.FlutterUmplusPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FlutterActivity implements Handler.Callback {
    private static final String TAG = "MainActivity";
    // 收到了消息
    private static boolean sIMNotification;
    /**
     * Last notification body; each intent with a "body" extra overwrites it, and pickIMMessage
     * does not clear it.
     */
    private static String msg;
    private AppUpdateUtils appUpdateUtils;
    // 有聊天消息
    public static boolean pickIMMessage() {
        if(sIMNotification) {
            sIMNotification = false;
            return true;
        }
        return false;
    }
    /**
     * Written in onCreate on the main thread and read by tasks on the executor thread.
     */
    private volatile Native mNative = null;
    /**
     * A single thread means module calls run strictly in arrival order, each waiting for the
     * previous one to be handed to callModule.
     */
    private ExecutorService mExecutor;
    private Handler mHandler;
    public static String getNotificationMsg() {
        return msg;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Records the notification body for intents delivered to an already running activity.
        chat(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        MethodChannel umplusChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ygmpkk/flutter_umplus");
        umplusChannel.setMethodCallHandler(new FlutterUmplusPlugin(this));
        // A second FlutterUmplusPlugin instance, separate from the channel handler above, serves
        // the event stream and receives push callbacks and FlutterSavePlugin events.
        FlutterUmplusPlugin plugin = new FlutterUmplusPlugin(this);
        final EventChannel event = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),"flutter.telrinorEventChannel");
        event.setStreamHandler(plugin);
        PushHelper.setNotificationClickHandler(plugin ,this);
        PushHelper.setMessageHandler(plugin, this);
        flutterEngine.getPlugins().add(new FlutterSavePlugin(this, plugin));
        flutterEngine.getPlugins().add(new GMEVoicePlugin());
        flutterEngine.getPlugins().add(new TRTCVoicePlugin());
        AndroidMethodChannelPlugin.registerWith(new ShimPluginRegistry(flutterEngine).registrarFor("com.util.AndroidMethodChannelPlugin"));

        MethodChannel dataModuleChanel= new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "DataMoudle");
        // The handler returns immediately and the reply arrives later through sendCallResult.
        // call.arguments must be non-null, since toString is called on it.
        dataModuleChanel.setMethodCallHandler((call, result) -> mExecutor.execute(() -> {
            String method = call.method;
            String args = call.arguments.toString();
            Log.i("##@", "args:\nmoudle:" + "DataMoudle" + "\nmethod:" + method + "\narguments:" + args + "\n");
            long time = System.currentTimeMillis();
            mNative.callModule("DataMoudle", method, args, (ret, data, error) -> {
                Log.i("##", "result:\nret:" + ret + "\ndata:" + data + "\nerror:" + error + "\n");
                Log.i("##", "");
                Log.i("##", "");
                Log.i("##", "");
                Map map = new HashMap();
                map.put("ret",ret);
                map.put("data",data);
                map.put("error",error);
                Log.w("yuangu",method+"方法花费时间:"+ String.valueOf(System.currentTimeMillis() - time) );
                // Posting through the handler means success is not called from inside the native
                // callback but on the handler's thread.
                sendCallResult(result, map);//异步回调调用方
            });
        }));
        MethodChannel calendarModuleChanel= new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "CalendarModule");
        calendarModuleChanel.setMethodCallHandler((call, result) -> mExecutor.execute(() -> {
            // Arguments must be a list: index 0 holds the module arguments, sent as a string, and
            // index 1 holds a mode flag.
            List<Object> listMethodCall = (List<Object>) call.arguments;
            String method = call.method;
            String args = listMethodCall.get(0).toString();
            Log.i("##@", "args:\nmoudle:" + "CalendarModule" + "\nmethod:" + method + "\narguments:" + args + "\n");
            long time = System.currentTimeMillis();
            mNative.callModule("CalendarModule", method, args, (ret, data, error) -> {
                Log.i("##", "result:\nret:" + ret + "\ndata:" + data + "\nerror:" + error + "\n");
                Log.i("##", "");
                Log.i("##", "");
                Log.i("##", "");
                Log.w("yuangu",method+"方法花费时间:"+ String.valueOf(System.currentTimeMillis() - time) );
                // For example, a flag of 1 returns the raw data alone, while 0 or any other
                // integer returns the ret/data/error map. A non-integer flag throws
                // NumberFormatException here, before any reply is sent.
                int modelType = Integer.parseInt(listMethodCall.get(1).toString());
                if(modelType == 1){
                    sendCallResult(result, data);     //异步回调调用方
                }else{
                    Map map = new HashMap();
                    map.put("ret",ret);
                    map.put("data",data);
                    map.put("error",error);
                    sendCallResult(result, map);//异步回调调用方
                }
            });
        }));

        MethodChannel androidDeviceModuleChanel= new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "AndroidDeviceModule");
        // Answered synchronously on the thread that delivers the call, without the executor.
        androidDeviceModuleChanel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("getDeviceId")) {
                 String uuid = DeviceUuidFactory.getInstance(this).getDeviceUuid().toString();
                result.success(uuid);
            } else if(call.method.equals("getChannel")) {
                // Default reply used when the package lookup fails.
                String channel =  "unknow";
                try {
                    ApplicationInfo appInfo = this.getPackageManager()
                            .getApplicationInfo(getPackageName(),
                                    PackageManager.GET_META_DATA);
                     // Bundle.getString yields null when the UMENG_CHANNEL key is absent, so the
                     // reply is then null.
                     channel = appInfo.metaData.getString("UMENG_CHANNEL");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // The reply is sent exactly once, with whatever channel holds when the block
                    // ends.
                    result.success(channel);
                }
            }else {
                result.notImplemented();
            }
        });

        MethodChannel androidCheckUpdate= new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "AndroidCheckUpdate");
        androidCheckUpdate.setMethodCallHandler((call, result) -> {
            if (call.method.equals("checkUpdate")) {
                if (appUpdateUtils != null) {
                    // Both flags must arrive as integers. Nonzero means true, so 1 gives true and
                    // 0 gives false. A missing value fails on unboxing.
                    boolean needUpdate = ((int) call.argument("needUpdate") != 0);
                    boolean force = ( (int) call.argument("is_force") != 0);
                    String link = call.argument("download_link");
                    String content = call.argument("content");
                    // The version argument is this fixed string, not a value from the call.
                    String version = "new_version";
                    appUpdateUtils.startCheckUpdate(needUpdate,link,force,content,version);
                }
                // Replies success with null even when appUpdateUtils is null, for example after
                // onDestroy.
                result.success(null);
            }else {
                result.notImplemented();
            }
        });
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // Records the notification body of the launching intent before the activity is set up.
        chat(getIntent());
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The channel handlers read these fields only when a call arrives, so they must be set
        // before Flutter sends one.
        mNative = new Native(this);
        mExecutor = Executors.newSingleThreadExecutor();
        // Created on the main thread without an explicit Looper, so it uses the main looper, with
        // this activity handling its messages.
        mHandler = new Handler(this);
        appUpdateUtils = new AppUpdateUtils(this, new ToastHelper(this), new RemoteAppCheckCallback() {
            @Override
            public void onCheckResult(IVersionInfo versionInfo) {
                Log.i("@@@@", "@@@@@@@@@@@@@onCheckResult");
            }

            @Override
            public void onCheckError() {
                Log.i("@@@@", "@@@@@@@@@@@@@onCheckError");
            }
        });
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Packs the reply and its value as {result, value}, in the index order handleMessage expects.
     */
    void sendCallResult(MethodChannel.Result result, Object obj) {
        Message msg = Message.obtain(mHandler);
        msg.obj = new Object[] {result, obj};
        msg.sendToTarget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field makes the checkUpdate handler skip the update call afterwards.
        appUpdateUtils.release();
        appUpdateUtils = null;
        // Queued tasks may still finish, but later execute calls on the executor are rejected with
        // RejectedExecutionException.
        mExecutor.shutdown();
        MobclickAgent.onKillProcess(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Any cast failure or exception from success is printed and dropped. Returning false
            // also lets Handler run its own handleMessage, which does nothing by default.
            Object[] objs = (Object[]) msg.obj;
            ((MethodChannel.Result) objs[0]).success(objs[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void chat(Intent data) {
        // Intents without a "body" extra leave both the message and the flag unchanged.
        if(data.hasExtra("body")) {
            msg  = data.getStringExtra("body");
            sIMNotification = true;
        }
    }

}
