/*
 * Foreground Android service that hosts the APK downloader and mirrors its progress in a
 * notification. On creation it enters the foreground, builds a DownloadBinder and registers itself
 * on it as a callback, so clients that bind receive that binder and start downloads through it.
 * Download events from the binder update the notification. A successful download opens the install
 * screen, and the finished event leaves foreground mode and asks the service to stop.
 */
package com.common.app.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.common.app.AppInstallActivity;

public class AppUpdateService extends Service implements RemoteAppUpdateCallback {

    private static final int NOTIFICATION_ID = 1;

    private DownloadBinder mBinder = null;

    NotificationHelper mNotificationHelper = null;

    public static void startService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AppUpdateService.class);
        ContextCompat.startForegroundService(context.getApplicationContext(), intent);
        context.getApplicationContext().startService(intent);
    }

    public static void bindService(Context context, ServiceConnection conn) {
        Intent intent = new Intent(context.getApplicationContext(), AppUpdateService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so onCreate has built the
        // binder before onBind hands it out.
        context.getApplicationContext().bindService(intent, conn, BIND_AUTO_CREATE);
    }

    public static void unBindService(Context context, ServiceConnection conn) {
        context.getApplicationContext().unbindService(conn);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AppUpdateService.class);
        context.getApplicationContext().stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationHelper = getNotificationHelper();
        // Called straight away because a service started through startForegroundService must enter
        // the foreground promptly or the system ends the app.
        startForeground(NOTIFICATION_ID, mNotificationHelper.createNotification());

        mBinder = new DownloadBinder(this);
        // The service registers itself so that every event from the downloader also reaches the
        // notification methods below.
        mBinder.registerCallback(this);
    }

    private NotificationHelper getNotificationHelper() {
        if (mNotificationHelper == null) {
            mNotificationHelper = new NotificationHelper(this, NOTIFICATION_ID);
        }
        return mNotificationHelper;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (mNotificationHelper != null) {
            mNotificationHelper.cancel();
        }
    }

    @Override
    public void onDestroy() {

        // Unregistering before the binder is dropped stops later download events from reaching
        // this destroyed service.
        mBinder.unregisterCallback(this);
        mBinder = null;

        if (mNotificationHelper != null) {
            mNotificationHelper.cancel();
            mNotificationHelper = null;
        }

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public void onDownloadStart() {
        if (mNotificationHelper != null) {
            mNotificationHelper.waitDownload();
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        if (mNotificationHelper != null) {
            mNotificationHelper.progressDownload(progress);
        }
    }

    @Override
    public void onDoanloadError() {
        if (mNotificationHelper != null) {
            mNotificationHelper.errorDownload();
        }
    }

    @Override
    public void onDownloadSuccess(String downloadedPath, boolean forceUpdate) {
        // Marks the notification as done, then hands the APK path and force flag to the install
        // activity.
        if (mNotificationHelper != null) {
            mNotificationHelper.successDownload();
        }

        doInstallApk(downloadedPath, forceUpdate);
    }

    @Override
    public void onDownloadFinished() {
        // Runs after both success and error. stopSelf only destroys the service once no clients
        // remain bound.
        stopForeground(true);
        stopSelf();
    }

    private void doInstallApk(String apkPath, boolean forceUpdate) {
        AppInstallActivity.startActivity(this, apkPath, forceUpdate);
    }

}
