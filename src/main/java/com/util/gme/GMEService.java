/*
 * Runs a foreground service that owns the voice-room context and passes its events on to
 * registered listeners. onCreate subscribes the service to TMGCallbackDispatcher for six room and
 * user event types, gets the context, creates the binder and posts an ongoing notification through
 * startForeground. A client binds, gets the service from GMEBinder.getService, then uses
 * getITMGContext and addListener, and OnEvent forwards each dispatched event to the listeners in
 * the order they were added. onDestroy undoes this: it unsubscribes the same six types, turns off
 * any audio capture, send, play or receive that is on, leaves the room if it was entered, calls
 * Uninit and drops its references.
 */
package com.util.gme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.bazi_flutter_app.MainActivity;
import com.telrinor.guangyan.R;
import com.tencent.TMG.ITMGContext;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.trtc.TRTCCloud;

import java.util.LinkedList;
import java.util.List;

public class GMEService extends Service implements TMGDispatcherBase  {
    static final String TAG = "GMEService";
    /**
     * 通知ID
     */
    private static final int NOTIFICATION_ID = 11;
    /**
     * 频道ID
     */
    static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_media2";
    /**
     * 频道名称
     */
    static  final String NOTIFICATION_NAME = "Media2 calls";
    /**
     * 腾讯GME上下文
     */
    ITMGContext mITMGContext;

    /**
     * 腾讯GME的回调接口
     */
    private final List<TMGDispatcherBase> mCallbacks = new LinkedList<>();

    /**
     * The list accepts duplicates, so a listener added twice receives every event twice.
     */
    public void addListener(TMGDispatcherBase callback) {
        mCallbacks.add(callback);
    }

    /**
     * Only the first matching occurrence is removed, so a listener added twice needs two calls.
     */
    public void removeListener(TMGDispatcherBase callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This list must stay identical to the one in onDestroy, so that each delegate added here
        // is removed there.
        ITMGContext.ITMG_MAIN_EVENT_TYPE[] interestedEvents = new ITMGContext.ITMG_MAIN_EVENT_TYPE[]{
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_USERS_UPDATE,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_AUDIOSTREAMS_UPDATE,
        };
        for (ITMGContext.ITMG_MAIN_EVENT_TYPE eventType : interestedEvents) {
            TMGCallbackDispatcher.getInstance().AddDelegate(eventType, this);
        }

        Log.i(TAG, "GMEService onCreate");

        // The application context is used, so the voice context does not hold on to any one
        // activity.
        mITMGContext = ITMGContext.GetInstance(getApplicationContext());

        // onBind hands out this binder, and onDestroy sets it back to null.
        mBinder = new GMEBinder();

        //获取系统的通知管理服务
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26), and the notification below
        // can appear there only after its channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //准备通知管道
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }

        //用于点击notification后,恢复进入app
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // With the launcher's action and category, the intent has the same shape as the one the
        // launcher uses to open the app.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With FLAG_UPDATE_CURRENT, a later PendingIntent that uses the same request code and a
        // matching intent updates the existing one instead of adding another.
        int requestCode = 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setTicker("正在房间语音中")
                .setPriority(NotificationCompat.PRIORITY_MAX)//通知栏消息重要程度
                .setContentTitle("正在房间语音中")
                .setContentText("点击切换至前台")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_app_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_app_launcher))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent).build();
        // The ongoing notification keeps the service in the foreground while the app is in the
        // background, and stopForeground(true) in onDestroy removes it.
        startForeground(NOTIFICATION_ID, notification);// 开始前台服务
    }

    public ITMGContext getITMGContext() {
            return mITMGContext;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.i(TAG, "GMEService onStartCommand");
        //告知系统, 服务若被杀死, 收到重启的intent也不要再恢复进程了
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "GMEService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "GMEService onUnbind");
        // The default onUnbind returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "GMEService onDestroy");
        ITMGContext.ITMG_MAIN_EVENT_TYPE[] interestedEvents = new ITMGContext.ITMG_MAIN_EVENT_TYPE[]{
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_USERS_UPDATE,
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_AUDIOSTREAMS_UPDATE,
        };
        for (ITMGContext.ITMG_MAIN_EVENT_TYPE eventType : interestedEvents) {
            TMGCallbackDispatcher.getInstance().RemoveDelegate(eventType, this);
        }
        // Capture and send are switched off before playback and receive, the room is left next,
        // and Uninit comes last because every earlier step still goes through the context.
        if (mITMGContext.GetAudioCtrl().IsAudioCaptureDeviceEnabled()) {
            mITMGContext.GetAudioCtrl().EnableAudioCaptureDevice(false);
        }
        if (mITMGContext.GetAudioCtrl().IsAudioSendEnabled()) {                 //推流
            mITMGContext.GetAudioCtrl().EnableAudioSend(false);
        }
        if (mITMGContext.GetAudioCtrl().IsAudioPlayDeviceEnabled()) {
            mITMGContext.GetAudioCtrl().EnableAudioPlayDevice(false);
        }
        if (mITMGContext.GetAudioCtrl().IsAudioRecvEnabled()) {                 //拉流
            mITMGContext.GetAudioCtrl().EnableAudioRecv(false);
        }
        if (mITMGContext.IsRoomEntered()) {
            mITMGContext.ExitRoom();
        }
        mITMGContext.Uninit();
        // From here on getITMGContext returns null, so clients must not keep using a context they
        // fetched earlier.
        mITMGContext = null;
        mCallbacks.clear();
        mTRTCCloud = null;
        mTXLivePlayer = null;
        mBinder = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType,
                        Intent data) {
        //分发下去
        for (TMGDispatcherBase callback : mCallbacks) {
            // A listener must not call addListener or removeListener from inside OnEvent, because
            // the LinkedList iterator would then throw ConcurrentModificationException.
            callback.OnEvent(eventType, data);
        }
    }

    /**
     * Service与Activity的沟通桥梁
     */
    private GMEBinder mBinder;

    /**
     * A client casts the IBinder it receives in onServiceConnected to this class, which works only
     * while it binds from the same process.
     */
    class GMEBinder extends Binder {
        public GMEService getService() {
            return GMEService.this;
        }
    }

    private TRTCCloud mTRTCCloud;

    private TXLivePlayer mTXLivePlayer;

    /**
     * 通知管理器
     */
    private NotificationManager mNotificationManager;

}
