/*
 * Bridges a Flutter app to a voice engine that is reached through a bound Android service.
 * androidInit starts GMEService in the foreground and binds it. The binding callback then stores
 * the service, registers this plugin as its event listener and answers the waiting Dart call. The
 * other method-channel calls read mBindedService and forward to its ITMGContext, returning -1 or
 * false while no service is bound. Engine events come back through OnEvent and go out on the event
 * channel as maps. androidUninit, or the activity's final detach, removes the listener, unbinds
 * and stops the service, and clears the fields that each call checks.
 */
package com.util.gme;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.tencent.TMG.ITMGContext;
import com.tencent.av.sig.AuthBuffer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object acts as the plugin, the method-channel handler, the event-stream handler, the
 * activity-lifecycle listener and the service's event listener, so all of these roles share the
 * fields below.
 */
public class GMEVoicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware, TMGDispatcherBase {

    private static final String TAG = "GMEVoicePlugin";

    /**
     * This is the androidInit reply that is still waiting for the bind to finish. It is answered
     * once, true on connect or false if another init, an uninit or the activity's end arrives
     * first.
     */
    MethodChannel.Result mInitCallResult;
    /**
     * Null until onServiceConnected stores the bound service, and set back to null by
     * androidUninit, onDetachedFromActivity and onServiceDisconnected; each engine case tests it
     * before touching the engine.
     */
    GMEService mBindedService;
    /**
     * True from bindService until unbindService: a pending bind or one whose service was lost
     * still has to be unbound.
     */
    boolean mBound;
    /**
     * Set on engine attach and read in onAttachedToActivity to reach the binary messenger for both
     * channels.
     */
    FlutterPluginBinding mFlutterPluginBinding;
    /**
     * Supplies the activity that serves as the Context for starting, binding, unbinding and
     * stopping the service; it is null after the final detach.
     */
    ActivityPluginBinding mActivityPluginBinding;

    /**
     * Both are written by Init and read by EnterRoom, so Init must run first; mIdentifier holds
     * the prefixed form that enId returns.
     */
    String mSdkAppId;
    String mIdentifier;

    /**
     * The Dart listener's sink, present only between onListen and onCancel; OnEvent drops events
     * while it is null.
     */
    private EventChannel.EventSink mEvent;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // androidInit and androidUninit manage the service binding, and every other case is a thin
        // call into the engine that needs the binding to be live.
        switch (call.method) {
            /// region init桥接开放接口
            case "androidInit":
                Log.i(TAG, "init begin Check Service");
                // Only one androidInit reply is kept, so an earlier one still waiting is answered
                // false before this call takes over.
                if (mInitCallResult != null) {
                    mInitCallResult.success(false);
                    mInitCallResult = null;
                    Log.i(TAG, "init preInitCallResult !=null");
                }

                // 避免重复bindService
                if (mBindedService == null) {
                    // With no bound service, the service is started as a foreground service and
                    // then bound. Because it is started and not only bound, it outlives an unbind,
                    // which is why teardown also calls stopService. The reply is held in
                    // mInitCallResult and answered from onServiceConnected, so the Dart future
                    // completes only once the binder arrives. A repeat call while a bind is still
                    // pending takes this branch again.
                    Log.i(TAG, "init start and bind service");
                    Intent gmeServiceIntent = new Intent(mActivityPluginBinding.getActivity(), GMEService.class);
                    // 启动前台服务
                    ContextCompat.startForegroundService(mActivityPluginBinding.getActivity(), gmeServiceIntent);
                    // 绑定服务
                    mActivityPluginBinding.getActivity().bindService(gmeServiceIntent, this.mServiceConnection, Service.BIND_AUTO_CREATE);
                    mBound = true;
                    mInitCallResult = result;
                } else {
                    // A live binding answers true at once without binding again.
                    Log.i(TAG, "init service connection has alive");
                    result.success(true);
                }
                break;
            case "Init":
                // Init needs a connected service. The identifier from Dart is stored with the enId
                // prefix, so "42" reaches the engine as "100042". After Init the engine is handed
                // the delegate held by TMGCallbackDispatcher, and the engine's int result is
                // passed back unchanged.
                if (mBindedService != null) {
                    mSdkAppId = call.argument("sdkAppId");
                    final String openId = call.argument("identifier");
                    mIdentifier = enId(openId);
                    int resultInt = mBindedService.getITMGContext().Init(mSdkAppId, mIdentifier);
                    EnginePollHelper.createEnginePollHelper();
                    //设置delegate
                    mBindedService.getITMGContext().SetTMGDelegate(TMGCallbackDispatcher.getInstance().getItmgDelegate());
                    mBindedService.getITMGContext().SetLogLevel(1, 0);
                    result.success(resultInt);
                } else {
                    result.success(-1);
                }
                break;
            case "androidUninit":
                Log.i(TAG, "unInit begin destroy Service");
                // A reply still waiting on the bind is answered false here, because the bind it
                // waits for is about to be dropped.
                if (mInitCallResult != null) {
                    mInitCallResult.success(false);
                    mInitCallResult = null;
                }
                // 服务进程存在，执行正常退出逻辑，否则直接退出
                if (!mBound) {
                    Log.i(TAG, "unInit service has died");
                    result.success(true);
                } else {
                    Log.i(TAG, "unInit service alive,stop and unbind service");
                    // The listener is removed before unbinding, so this plugin stops receiving
                    // engine events from a service it is letting go.
                    if (mBindedService != null) {
                        mBindedService.removeListener(this);
                    }
                    // unbindService does not trigger onServiceDisconnected, so the fields are
                    // reset by hand. stopService is still needed because the service was started
                    // as well as bound.
                    mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
                    mBound = false;
                    mBindedService = null;
                    Intent gmeServiceIntent = new Intent(mActivityPluginBinding.getActivity(), GMEService.class);
                    mActivityPluginBinding.getActivity().stopService(gmeServiceIntent);
                    result.success(true);
                }
                break;
            case "Uninit":
                // Returns the engine's own result and leaves the service bound, unlike
                // androidUninit.
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().Uninit());
                } else {
                    result.success(-1);
                }
                break;
            /// endregion

            /// region 房间相关
            case "EnterRoom":
                // Init must have set mSdkAppId to a decimal string, because Integer.parseInt
                // throws on null or non-numeric text. The auth buffer is built from that number,
                // the room id, the prefixed identifier and the auth string from Dart. roomType is
                // unboxed into an int, so a missing argument fails with a NullPointerException.
                if (mBindedService != null) {
                    final String roomId = call.argument("roomId");
                    final int roomType = call.argument("roomType");
                    final String auth = call.argument("auth");
                    byte[] param = AuthBuffer.getInstance().genAuthBuffer(Integer.parseInt(mSdkAppId), roomId, mIdentifier, auth);
                    result.success(
                            mBindedService.getITMGContext().
                                    EnterRoom(roomId, roomType, param)
                    );
                } else {
                    result.success(-1);
                }
                break;
            case "IsRoomEntered":
                // Boolean queries answer false rather than -1 when no service is bound.
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().IsRoomEntered());
                } else {
                    result.success(false);
                }
                break;
            case "ExitRoom":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().ExitRoom());
                } else {
                    result.success(-1);
                }
                break;
            /// endregion

            /// region 音频设备相关
            case "EnableAudioCaptureDevice":
                // The audio cases below share one pattern: they read a boolean "enable" where
                // there is one, call the matching GetAudioCtrl method and return its result. The
                // boolean is unboxed, so "enable" must be sent.
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableAudioCaptureDevice(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "IsAudioCaptureDeviceEnabled":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            IsAudioCaptureDeviceEnabled());
                } else {
                    result.success(false);
                }
                break;
            case "EnableAudioPlayDevice":
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableAudioPlayDevice(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "IsAudioPlayDeviceEnabled":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            IsAudioPlayDeviceEnabled());
                } else {
                    result.success(false);
                }
                break;

            // endregion

            /// region 麦克风相关
            case "EnableMic":
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableMic(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "GetMicState":
                // Unlike the Is... queries, the state getters answer -1 when no service is bound.
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            GetMicState());
                } else {
                    result.success(-1);
                }
                break;
            // endregion


            /// region 扬声器相关
            case "EnableSpeaker":
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableSpeaker(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "GetSpeakerState":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            GetSpeakerState());
                } else {
                    result.success(-1);
                }
                break;
            case "EnableAudioRecv":
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableAudioRecv(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "IsAudioRecvEnabled":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            IsAudioRecvEnabled());
                } else {
                    result.success(false);
                }
                break;
            case "EnableAudioSend":
                if (mBindedService != null) {
                    boolean enable = call.argument("enable");
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            EnableAudioSend(enable));
                } else {
                    result.success(-1);
                }
                break;
            case "IsAudioSendEnabled":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetAudioCtrl().
                            IsAudioSendEnabled());
                } else {
                    result.success(false);
                }
                break;
            /// endregion

            case "ChangeRoomType":
                // The new type is read from the "type" argument, not from "roomType" as in
                // EnterRoom.
                if (mBindedService != null) {
                    int roomType = call.argument("type");
                    result.success(mBindedService.getITMGContext().GetRoom().
                            ChangeRoomType(roomType)
                    );
                } else {
                    result.success(-1);
                }
                break;
            case "GetRoomType":
                if (mBindedService != null) {
                    result.success(mBindedService.getITMGContext().GetRoom().GetRoomType());
                } else {
                    result.success(-1);
                }
                break;
            case "GetStreamLevel":
                // The identifier and the users map are read before the service check, so with no
                // service the map goes back with its values unchanged.
                final String openId = call.argument("identifier");
                final String userId = enId(openId);
                final Map<String, Integer> users = call.argument("users");
                if (mBindedService != null) {
                    // Each user key is prefixed with enId and compared with the prefixed own
                    // identifier. A match gets the send level, and any other key gets the receive
                    // level for that prefixed id. For identifier "7" and users {"7": 0, "8": 0},
                    // "10007" matches and takes GetSendStreamLevel, while "10008" takes
                    // GetRecvStreamLevel("10008"). The levels overwrite the values in the map
                    // received from Dart, and the keys stay unprefixed.
                    for (Map.Entry<String, Integer> entry : users.entrySet()) {
                        String key = enId(entry.getKey());
                        if (key.equals(userId)) {
                            entry.setValue(mBindedService.getITMGContext().GetAudioCtrl().GetSendStreamLevel());
                        } else {
                            entry.setValue(mBindedService.getITMGContext().GetAudioCtrl().GetRecvStreamLevel(key));
                        }
                    }
                    result.success(users);

                } else {
                    result.success(users);
                }
                break;
            default:
                // Unknown method names get notImplemented, so the Dart call fails with a
                // missing-plugin error instead of never completing.
                result.notImplemented();
        }
    }

    /**
     * Adds the fixed "1000" prefix to an id before it reaches the engine; deId reverses it.
     */
    private static String enId(final String openId) {
        return "1000" + openId;
    }

    /**
     * Drops the first four characters, which undoes enId: "100042" gives "42". A string shorter
     * than four characters throws StringIndexOutOfBoundsException.
     */
    private static String deId(final String userId) {
        return userId.substring(4, userId.length());
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one sink is kept, so a new listener replaces the previous one.
        mEvent = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEvent = null;
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        // Events that arrive while no Dart listener is subscribed are dropped, not queued.
        if (mEvent == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // The extras Bundle is flattened into a map. String arrays are copied into lists, a type
        // the channel codec can carry, and all other values are passed through as they are.
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object object = bundle.get(key);
                if (object instanceof String[]) {
                    List<String> list = new ArrayList<>();
                    Collections.addAll(list, (String[]) object);
                    // For a user-update event, the "user_list" entries are replaced with their
                    // deId form, so Dart sees the ids without the "1000" prefix that enId added.
                    if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE == eventType
                            && key.equals("user_list")) {
                        list.clear();
                        for (String string : (String[]) object) {
                            list.add(deId(string));
                        }
                    }
                    map.put(key, list);
                } else {
                    map.put(key, object);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        // The event type is sent as its enum ordinal, so the Dart side must list the types in the
        // same order as ITMG_MAIN_EVENT_TYPE.
        result.put("type", eventType.ordinal());
        result.put("data", map);
        mEvent.success(result);
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mFlutterPluginBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mFlutterPluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivityPluginBinding = binding;
        // The channel names must match those opened on the Dart side, and mFlutterPluginBinding
        // must already have been set by onAttachedToEngine.
        MethodChannel channel = new MethodChannel(mFlutterPluginBinding.getBinaryMessenger(), "flutter.GMEMethodChannel");
        channel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(mFlutterPluginBinding.getBinaryMessenger(), "flutter.GMEEventChannel");
        eventChannel.setStreamHandler(this);
    }

    /**
     * The binding belongs to the activity that goes away; the started service keeps running, and
     * the new activity binds it again.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the binding is dropped here. mBound stays true so that the reattach below knows to
        // bind again, and mBindedService is left as it is.
        if (mBound) {
            if (mBindedService != null) {
                mBindedService.removeListener(this);
            }
            mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        mActivityPluginBinding = binding;
        // Binding with a plain Intent does not start the service; it attaches to the one still
        // running, and onServiceConnected then registers the listener again.
        if (mBound) {
            binding.getActivity().bindService(new Intent(binding.getActivity(), GMEService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        }
    }

    /**
     * This tears down the service in the same way as androidUninit: answer a pending androidInit
     * with false, remove the listener, unbind, then stop, so that nothing outlives the activity.
     */
    @Override
    public void onDetachedFromActivity() {
        Log.i(TAG, "onDestroy start unbind service");
        if (mInitCallResult != null) {
            mInitCallResult.success(false);
            mInitCallResult = null;
        }
        if (mBound) {
            if (mBindedService != null) {
                mBindedService.removeListener(this);
            }
            mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
            mBound = false;
            Intent gmeServiceIntent = new Intent(mActivityPluginBinding.getActivity(), GMEService.class);
            mActivityPluginBinding.getActivity().stopService(gmeServiceIntent);
            mBindedService = null;
            Log.i(TAG, "onDestroy finished unbind service");
        }
        // Cleared last so that the teardown above can still reach the activity.
        mActivityPluginBinding = null;
    }

    // gme service绑定对象
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to GMEService.GMEBinder to get the service object directly. The
            // plugin then listens for the service's events and completes any androidInit still
            // waiting with true.
            mBindedService = ((GMEService.GMEBinder) iBinder).getService();
            mBindedService.addListener(GMEVoicePlugin.this);
            if (mInitCallResult != null) {
                mInitCallResult.success(true);
                mInitCallResult = null;
            }
            Log.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is cleared here, and mBound stays as it is. Until a new
            // connection arrives, the engine cases answer -1 or false.
            if (mBindedService != null) {
                mBindedService.removeListener(GMEVoicePlugin.this);
            }
            mBindedService = null;
            Log.i(TAG, "onServiceDisconnected");
        }
    };
}
