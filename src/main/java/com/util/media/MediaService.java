/*
 * Runs a bound foreground Android service that holds the shared TRTC cloud instance and a live
 * player, and relays every cloud callback it handles to listeners that clients register. onCreate
 * builds the cloud, player and binder, points the cloud at one internal relay listener, and starts
 * the service in the foreground with an ongoing notification. A client binds, calls
 * MediaBinder.getService, and then uses getTRTCCloud and addListener. Each relayed callback walks
 * the shared mCallbacks list. onDestroy empties that list, leaves the room, detaches the relay
 * from the cloud and removes the notification.
 */
package com.util.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.example.bazi_flutter_app.MainActivity;
import com.telrinor.guangyan.R;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaService extends Service {
    static final String TAG = "TRTCVoicePluginService";
    static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_media";
    static final String NOTIFICATION_NAME = "Media calls";
    /**
     * Kept in registration order, and duplicates are allowed, so a listener added twice receives
     * each event twice.
     */
    private final List<TRTCCloudListener> mCallbacks = new LinkedList<>();
    private TRTCCloud mTRTCCloud;
    private TXLivePlayer mTXLivePlayer;
    private MediaBinder mBinder;


    /**
     * The listener is stored as given. A null entry would throw NullPointerException on the next
     * dispatch.
     */
    public void addListener(TRTCCloudListener listener) {
        mCallbacks.add(listener);
    }


    /**
     * Removes only the first matching occurrence. Passing a listener that was never added does
     * nothing.
     */
    public void removeListener(TRTCCloudListener listener) {
        mCallbacks.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "MediaService onCreate");
        // sharedInstance returns a process-wide object, so the setListener call below replaces any
        // listener set on it elsewhere.
        mTRTCCloud = TRTCCloud.sharedInstance(this);
        mTXLivePlayer = new TXLivePlayer(this);
        TXLivePlayConfig playConfig = new TXLivePlayConfig();
        // Message delivery must be enabled on the config before setConfig applies it to the
        // player.
        playConfig.setEnableMessage(true);
        mTXLivePlayer.setConfig(playConfig);
        // mChatRoomTRTCListener is a field initializer, so it already exists when onCreate runs
        // and is never null here.
        mTRTCCloud.setListener(mChatRoomTRTCListener);
        mBinder = new MediaBinder();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. On older versions the channel id passed to the builder
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent and refreshes its
        // extras on each onCreate.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing with auto-cancel off, so the user cannot swipe the notification away while the
        // service runs.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setTicker("正在房间语音中")
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle("正在房间语音中")
                .setContentText("点击切换至前台")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_app_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_app_launcher))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent).build();
        // startForeground needs a non-zero id, and NOTIFICATION_ID is 10.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Each override iterates mCallbacks with a for-each loop. A listener that calls addListener or
     * removeListener from inside a callback changes the LinkedList mid-iteration and causes
     * ConcurrentModificationException.
     */
    private TRTCCloudListener mChatRoomTRTCListener = new TRTCCloudListener() {
        @Override
        public void onExitRoom(int reason) {
            super.onExitRoom(reason);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onExitRoom(reason);
            }
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onSwitchRole(errCode, errMsg);
            }
        }

        @Override
        public void onEnterRoom(long result) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onEnterRoom(result);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onError(errCode, errMsg, extraInfo);
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String uid) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onRemoteUserEnterRoom(uid);
            }
        }

        @Override
        public void onUserAudioAvailable(String uid, boolean available) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onUserAudioAvailable(uid, available);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String uid, int reason) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onRemoteUserLeaveRoom(uid, reason);
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onUserVoiceVolume(userVolumes, totalVolume);
            }
        }

        @Override
        public void onAudioEffectFinished(int effectId, int code) {
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onAudioEffectFinished(effectId, code);
            }
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            super.onWarning(warningCode, warningMsg, extraInfo);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onWarning(warningCode, warningMsg, extraInfo);
            }
        }

        @Override
        public void onUserVideoAvailable(final String userId, boolean available) {
            super.onUserVideoAvailable(userId, available);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onUserVideoAvailable(userId, available);
            }
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onConnectionLost();
            }
        }

        @Override
        public void onTryToReconnect() {
            super.onTryToReconnect();
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onTryToReconnect();
            }
        }

        @Override
        public void onConnectionRecovery() {
            super.onConnectionRecovery();
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onConnectionRecovery();
            }
        }

        @Override
        public void onMicDidReady() {
            super.onMicDidReady();
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onMicDidReady();
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            super.onRecvCustomCmdMsg(userId, cmdID, seq, message);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
            }
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            super.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
            }
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            super.onRecvSEIMsg(userId, data);
            for (TRTCCloudListener listener : mCallbacks) {
                listener.onRecvSEIMsg(userId, data);
            }
        }
    };

    /**
     * Returns null once onDestroy has run, so callers must not keep using the service after it is
     * destroyed.
     */
    public TRTCCloud getTRTCCloud() {
        return mTRTCCloud;
    }

    private NotificationManager mNotificationManager;
    /**
     * Also passed to stopForeground indirectly: stopForeground(true) removes the notification
     * posted under this id.
     */
    private static final int NOTIFICATION_ID = 10;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "MediaService onStartCommand");
        // START_NOT_STICKY tells the system not to recreate the service after it kills the
        // process, and the start intent is ignored.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, "MediaService onBind");
        // Every bind gets the same binder object, created in onCreate.
        return mBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.i(TAG, "MediaService onUnbind");
        // The base implementation returns false, so a later bind calls onBind again instead of
        // onRebind.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "MediaService onDestroy");
        // Clearing first means client listeners receive no onExitRoom relayed through this service
        // for the exit that follows.
        mCallbacks.clear();
        // The shared instance outlives this service: leave the room and drop this service's
        // listener.
        mTRTCCloud.exitRoom();
        // Detaching the relay stops later events from the shared cloud from reaching this
        // destroyed service.
        mTRTCCloud.setListener(null);
        mTRTCCloud = null;
        mTXLivePlayer = null;
        mBinder=null;
        // true also removes the notification posted in onCreate.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A local binder that hands back the service instance directly. It only works for clients in
     * the same process.
     */
    class MediaBinder extends Binder {
        public MediaService getService() { return MediaService.this;}
    }


}
