/*
 * Bridges Flutter to a bound Android foreground service (MediaService) that owns the TRTC cloud
 * object. Calls on the "flutter.TRTCMethodChannel" method channel are forwarded to that cloud
 * object. Listener callbacks from the service are turned into maps keyed by "method" and pushed to
 * the "flutter.TRTCEventChannel" event sink. "init" starts and binds the service and defers its
 * reply until onServiceConnected; "unInit" and the end of the activity remove the listener, unbind
 * and stop the service. The channels are created in onAttachedToActivity, which reads the engine
 * binding that onAttachedToEngine must already have stored.
 */
package com.util.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TRTCVoicePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = "TRTCVoicePlugin";
    /**
     * Set in onServiceConnected and cleared on disconnect, in "unInit" and when the activity ends.
     * Every command checks it for null and skips the cloud call while no service is connected, yet
     * still replies success to Dart.
     */
    MediaService mBindedService;
    /**
     * True from bindService until unbindService: a pending bind or one whose service was lost
     * still has to be unbound.
     */
    boolean mBound;
    /**
     * Non-null only between onListen and onCancel; each forwarding callback drops its event while
     * it is null, so events are not queued.
     */
    private EventChannel.EventSink mEvent;
    /**
     * Stored by onAttachedToEngine; onAttachedToActivity needs it to reach the binary messenger.
     */
    FlutterPlugin.FlutterPluginBinding mFlutterPluginBinding;
    /**
     * Supplies the Activity used as the Context for every start, bind, unbind and stop of the
     * service.
     */
    ActivityPluginBinding mActivityPluginBinding;
    /**
     * Holds the pending reply of an "init" call until the service connects. At most one reply
     * waits at a time, and each is answered exactly once; "unInit" or the activity's end answers
     * it with false.
     */
    MethodChannel.Result mInitCallResult;

    /**
     * One connection instance shared by every bindService and unbindService call, because Android
     * matches an unbind to its bind by this object.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the service returns its MediaBinder, that is, when it runs
            // in the same process.
            mBindedService = ((MediaService.MediaBinder) service).getService();
            // Registered on every connect, including rebinds after a configuration change; each
            // unbind path removes it first so no callbacks reach a stale plugin.
            mBindedService.addListener(mChatRoomTRTCListener);
            // Completes a pending "init" with true and clears it so it cannot be answered twice.
            if (mInitCallResult != null) {
                mInitCallResult.success(true);
                mInitCallResult = null;
            }
            Log.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service process dies, not on unbindService; mBound stays
            // true so "unInit" still unbinds.
            if (mBindedService != null) {
                mBindedService.removeListener(mChatRoomTRTCListener);
            }
            mBindedService = null;
            Log.i(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Forwards selected TRTC callbacks to Dart as maps whose "method" entry names the callback,
     * with its arguments under their own keys.
     */
    private TRTCCloudListener mChatRoomTRTCListener = new TRTCCloudListener() {

        @Override
        public void onExitRoom(int reason) {
            Log.i("TAG", "@@@@onExitRoom:" + reason);
            super.onExitRoom(reason);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onExitRoom");
                map.put("reason", reason);
                mEvent.success(map);
            }
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            Log.i("TAG", "@@@@onSwitchRole:errCode:" + errCode + ",errMsg:" + errMsg);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onSwitchRole");
                map.put("errCode", errCode);
                map.put("errMsg", errMsg);
                mEvent.success(map);
            }
        }

        @Override
        public void onEnterRoom(long result) {
            Log.i(TAG, "onEnterRoom:result:" + result);
            Log.i("TAG", "@@@@onEnterRoom:result:" + result);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onEnterRoom");
                map.put("result", result);
                mEvent.success(map);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.i("TAG", "@@@@onError:errCode:" + errCode + ",errMsg:" + errMsg + ",extraInfo:" + extraInfo);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onError");
                map.put("errCode", errCode);
                map.put("errMsg", errMsg);
                // Copies the Bundle's entries into a plain map so the channel codec can send them;
                // a null bundle becomes an empty map rather than a missing key. Values go in as
                // they are, so their types must be ones the codec can encode.
                Map<String, Object> extraInfoMap = new HashMap<>();
                if (extraInfo != null) {
                    for (String key : extraInfo.keySet()) {
                        extraInfoMap.put(key, extraInfo.get(key));
                    }
                }
                map.put("extraInfo", extraInfoMap);
                mEvent.success(map);
            }
        }


        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.i("TAG", "@@@@onRemoteUserEnterRoom:userId:" + userId);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onRemoteUserEnterRoom");
                map.put("userId", userId);
                mEvent.success(map);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.i("TAG", "@@@@onUserAudioAvailable:userId:" + userId + ",available:" + available);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onUserAudioAvailable");
                map.put("userId", userId);
                map.put("available", available);
                mEvent.success(map);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.i("TAG", "@@@@onRemoteUserLeaveRoom:userId:" + userId + ",reason:" + reason);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onRemoteUserLeaveRoom");
                map.put("userId", userId);
                map.put("reason", reason);
                mEvent.success(map);
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // Converts each TRTCVolumeInfo into a {userId, volume} map; for example, two entries
            // give a list of two maps, while totalVolume is sent once beside the list.
            List<Map<String, Object>> userVolumeList = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < userVolumes.size(); i++) {
                TRTCCloudDef.TRTCVolumeInfo trtcVolumeInfo = userVolumes.get(i);
                Map<String, Object> trtcVolumeInfoMap = new HashMap<>();
                trtcVolumeInfoMap.put("userId", trtcVolumeInfo.userId);
                trtcVolumeInfoMap.put("volume", trtcVolumeInfo.volume);
                userVolumeList.add(trtcVolumeInfoMap);

                // This builder only feeds the log line below; it repeats totalVolume after every
                // user entry and is not sent to Dart.
                stringBuilder.append("userId:");
                stringBuilder.append(trtcVolumeInfo.userId);
                stringBuilder.append(",volume:");
                stringBuilder.append(trtcVolumeInfo.volume);
                stringBuilder.append(",totalVolume:");
                stringBuilder.append(totalVolume);
            }
            Log.i("TAG", "@@@@onUserVoiceVolume:userVolumes:" + stringBuilder);
            Log.i("TAG", "@@@@onUserVoiceVolume:userVolumes:" + userVolumes + ",totalVolume:" + totalVolume);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onUserVoiceVolume");
                map.put("userVolumes", userVolumeList);
                map.put("totalVolume", totalVolume);
                mEvent.success(map);
            }
        }

        @Override
        public void onAudioEffectFinished(int effectId, int code) {
            Log.i("TAG", "@@@@onAudioEffectFinished:effectId:" + effectId + ",code:" + code);
            if (mEvent != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onAudioEffectFinished");
                map.put("effectId", effectId);
                map.put("code", code);
                mEvent.success(map);
            }
        }


        // The callbacks from here on are only logged and never reach the event channel.
        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            super.onWarning(warningCode, warningMsg, extraInfo);
            Log.i("TAG", "@@@@onWarning:i:" + warningCode + ",s:" + warningMsg + ",bundle:" + extraInfo);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            super.onUserVideoAvailable(userId, available);
            Log.i("TAG", "@@@@onUserVideoAvailable:,s:" + userId + ",b:" + available);
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            Log.i("TAG", "@@@@onConnectionLost:");
        }

        @Override
        public void onTryToReconnect() {
            super.onTryToReconnect();
            Log.i("TAG", "@@@@onTryToReconnect:");
        }

        @Override
        public void onConnectionRecovery() {
            super.onConnectionRecovery();
            Log.i("TAG", "@@@@onConnectionRecovery:");
        }

        @Override
        public void onMicDidReady() {
            super.onMicDidReady();
            Log.i("TAG", "@@@@onMicDidReady:");
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            super.onRecvCustomCmdMsg(userId, cmdID, seq, message);
            // The payload bytes are decoded with the platform's default charset for logging only.
            Log.i("TAG", "@@@@onRecvCustomCmdMsg:s:" + userId + ",i" + cmdID + ",i1:" + seq + ",byteString:" + new String(message));
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            super.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
            Log.i("TAG", "@@@@onMissCustomCmdMsg:s:" + userId + ",i" + cmdID + ",i1:" + errCode);
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            super.onRecvSEIMsg(userId, data);
            Log.i("TAG", "@@@@onRecvSEIMsg:s:" + userId + ",bytes:" + data);
        }

    };

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch answers the Result exactly once, whether or not a service is connected.
        switch (call.method) {
            case "startLocalAudio": {
                if (mBindedService != null) {
                    mBindedService.getTRTCCloud().startLocalAudio();
                }
                result.success(null);
            }
            break;
            case "stopLocalAudio": {
                if (mBindedService != null) {
                    mBindedService.getTRTCCloud().stopLocalAudio();
                }
                result.success(null);
            }
            break;
            case "muteAllRemoteAudio": {
                // Unboxing means "enable" must be present; a missing argument throws
                // NullPointerException before any reply is sent.
                boolean enable = call.argument("enable");
                if (mBindedService != null) {
                    mBindedService.getTRTCCloud().muteAllRemoteAudio(enable);
                }
                result.success(null);
            }
            break;
            case "callExperimentalAPI": {
                // Builds {"params":{"sampleRate":16000}} whatever arguments the call carries.
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject params = new JSONObject();
                    params.put("sampleRate", 16000);
                    jsonObject.put("params", params);
                    if (mBindedService != null) {
                        mBindedService.getTRTCCloud().callExperimentalAPI(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.success(null);
            }
            break;
            case "enterRoom": {
                Log.i(TAG, "enterRoom,mBindedService instance:" + mBindedService);
                if (mBindedService != null) {
                    // Volume evaluation is switched on before entering the room, with 800 as its
                    // argument, so onUserVoiceVolume events arrive for this session.
                    mBindedService.getTRTCCloud().enableAudioVolumeEvaluation(800);
                }
                String userSig = call.argument("userSig");
                // The int arguments are unboxed, so "roomId", "sdkAppId" and "role" are required;
                // "userSig" and "userId" may be null.
                int roomId = call.argument("roomId");
                int sdkAppId = call.argument("sdkAppId");
                int role = call.argument("role");
                String userId = call.argument("userId");
                TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
                trtcParams.userSig = userSig;
                trtcParams.roomId = roomId;
                trtcParams.sdkAppId = sdkAppId;
                trtcParams.role = role;
                trtcParams.userId = userId;

                // businessInfo is sent as {"Str_uc_params":{"pure_audio_push_mod":1}}. A
                // JSONException cannot occur for these fixed keys, so the empty catch only
                // satisfies the compiler.
                JSONObject business = new JSONObject();
                JSONObject str_uc_params = new JSONObject();
                try {
                    str_uc_params.put("pure_audio_push_mod", 1);
                    business.put("Str_uc_params", str_uc_params);
                } catch (Exception e) {

                }
                trtcParams.businessInfo = business.toString();
                if (mBindedService != null) {
                    // The second argument is passed through as 2 unchanged.
                    mBindedService.getTRTCCloud().enterRoom(trtcParams, 2);
                }
                result.success(null);
            }
            break;
            case "exitRoom": {
                if (mBindedService != null) {
                    mBindedService.getTRTCCloud().exitRoom();
                }
                result.success(null);
            }
            break;
            case "enableAudioVolumeEvaluation": {
                // "arg" is unboxed and must be present.
                int arg = call.argument("arg");
                if (mBindedService != null) {
                    mBindedService.getTRTCCloud().enableAudioVolumeEvaluation(arg);
                }
                result.success(null);
            }
            break;
            case "init": {
                Log.i(TAG, "init begin Check Service");
                // Only one "init" reply can wait; an older one is answered false so it is never
                // left hanging, and the newer call takes its place.
                if (mInitCallResult != null) {
                    mInitCallResult.success(false);
                    mInitCallResult = null;
                    Log.i(TAG, "init preInitCallResult !=null");
                }
                if (mBindedService == null) {
                    Log.i(TAG, "init start and bind service");
                    Intent intent = new Intent(mActivityPluginBinding.getActivity(), MediaService.class);
                    // The service is started as well as bound, so it keeps running while it is
                    // unbound during a configuration change; only stopService in "unInit" or
                    // onDetachedFromActivity ends it.
                    ContextCompat.startForegroundService(mActivityPluginBinding.getActivity(), intent);
                    Intent bindIntent = new Intent(mActivityPluginBinding.getActivity(), MediaService.class);
                    mActivityPluginBinding.getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    // Set right after bindService, before any connection exists; the teardown
                    // paths test this flag rather than mBindedService.
                    mBound = true;
                    // The reply is deferred to onServiceConnected. If the bind never connects,
                    // this result stays unanswered until the next "init", "unInit" or the
                    // activity's end.
                    mInitCallResult = result;
                } else {
                    // When a service is already connected, "init" replies true at once and binds
                    // nothing more.
                    Log.i(TAG, "init service connection has alive");
                    result.success(true);
                }
            }
            break;
            case "unInit": {
                Log.i(TAG, "unInit begin destroy Service");
                // Cancels a waiting "init" with false before the teardown, so its reply is never
                // delivered after the service is gone.
                if (mInitCallResult != null) {
                    mInitCallResult.success(false);
                    mInitCallResult = null;
                }
                // Nothing was bound, so there is nothing to release, and the call still reports
                // true.
                if (!mBound) {
                    Log.i(TAG, "unInit service has died");
                    result.success(true);
                } else {
                    Log.i(TAG, "unInit service alive,stop and unbind service");
                    // The listener is removed and the fields are cleared by hand because
                    // unbindService does not trigger onServiceDisconnected.
                    if (mBindedService != null) {
                        mBindedService.removeListener(mChatRoomTRTCListener);
                    }
                    mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
                    mBound = false;
                    mBindedService = null;
                    Intent intent = new Intent(mActivityPluginBinding.getActivity(), MediaService.class);
                    // Unbinding alone would leave the started service running, so it is also
                    // stopped here.
                    mActivityPluginBinding.getActivity().stopService(intent);
                    result.success(true);
                }
            }
            break;
            default: {
                result.notImplemented();
            }
            break;
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.mEvent = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        mEvent = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Kept so that onAttachedToActivity can create the channels on this engine's messenger.
        this.mFlutterPluginBinding = flutterPluginBinding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mFlutterPluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.mActivityPluginBinding = activityPluginBinding;
        // These channel names must match the Dart side. A new channel pair is created on each
        // attach to an activity, and each one replaces the handlers on the same name.
        final MethodChannel methodChannel = new MethodChannel(mFlutterPluginBinding.getBinaryMessenger(), "flutter.TRTCMethodChannel");
        methodChannel.setMethodCallHandler(this);
        final EventChannel eventChannel = new EventChannel(mFlutterPluginBinding.getBinaryMessenger(), "flutter.TRTCEventChannel");
        eventChannel.setStreamHandler(this);
    }

    /**
     * The binding belongs to the activity that goes away; the started service keeps running, and
     * the new activity binds it again.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // mBound is left true so that onReattachedToActivityForConfigChanges knows it must bind
        // again.
        if (mBound) {
            if (mBindedService != null) {
                mBindedService.removeListener(mChatRoomTRTCListener);
            }
            mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new activity's binding replaces the old one so that later unbind and stop calls use
        // the live Context.
        mActivityPluginBinding = binding;
        if (mBound) {
            // Rebinding triggers onServiceConnected again, which re-adds the listener and answers
            // any pending "init".
            binding.getActivity().bindService(new Intent(binding.getActivity(), MediaService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        Log.i(TAG, "onDestroy start unbind service");
        // A waiting "init" is answered false, because no connection will arrive for this activity.
        if (mInitCallResult != null) {
            mInitCallResult.success(false);
            mInitCallResult = null;
        }
        if (mBound) {
            if (mBindedService != null) {
                mBindedService.removeListener(mChatRoomTRTCListener);
            }
            // This runs before the binding is cleared at the end, because unbindService and
            // stopService both need the activity.
            mActivityPluginBinding.getActivity().unbindService(mServiceConnection);
            mBound = false;
            mBindedService = null;

            Intent intent = new Intent(mActivityPluginBinding.getActivity(), MediaService.class);
            mActivityPluginBinding.getActivity().stopService(intent);
            Log.i(TAG, "onDestroy finished unbind service");
        }
        // Cleared last; a later "init" or "unInit" needs a fresh attach to an activity before it
        // can reach it again.
        mActivityPluginBinding = null;
    }

}
