/*
 * Shows the progress of an app update download in one status-bar notification, under the id the
 * caller passes in. The constructor creates a low-importance channel on Android 8.0 and later,
 * then sets up one builder. createNotification only builds the first notification. The wait,
 * progress, error and success methods all rewrite that same builder and post it under the id
 * through update, and cancel removes it.
 */
package com.common.app.aidl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.common.app.AppInstallActivity;
import com.telrinor.guangyan.R;

/**
 * 下载更新的通知栏进度
 */
public class NotificationHelper {

    private static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_app_update";
    private static final String NOTIFICATION_NAME = "App update";

    private final int mId;
    private final NotificationManager mNotificationManager;
    /**
     * Shared by every update, so the text, progress and ongoing state set by one call stay until
     * the next call overwrites them.
     */
    private final NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context context, int id) {
        mId = id;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 8.0以上通知必须有频道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        // setOnlyAlertOnce keeps the many progress updates posted under the same id from alerting
        // again.
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(AppInstallActivity.getAppName(context))
                .setSmallIcon(R.mipmap.ic_app_launcher)
                .setOnlyAlertOnce(true);
    }

    /**
     * Builds the notification without posting it; the caller decides how it is shown.
     */
    public Notification createNotification() {
        return mBuilder.setContentText("准备下载...").build();
    }

    public void waitDownload() {
        update("等待下载...", 0, true, true);
    }

    public void progressDownload(int progress) {
        update("正在下载..." + progress + "%", progress, false, true);
    }

    public void errorDownload() {
        update("下载出错", 0, false, false);
    }

    public void successDownload() {
        update("下载完成", 0, false, false);
    }

    public void cancel() {
        mNotificationManager.cancel(mId);
    }

    /**
     * When ongoing is false, max is 0, which removes the bar. For example, progressDownload(42)
     * gives max 100, progress 42 and a notification the user cannot swipe away, while
     * successDownload leaves a dismissible one with no bar.
     */
    private void update(String text, int progress, boolean indeterminate, boolean ongoing) {
        // 结束后不再显示进度条
        mBuilder.setContentText(text)
                .setProgress(ongoing ? 100 : 0, progress, indeterminate)
                .setOngoing(ongoing);
        mNotificationManager.notify(mId, mBuilder.build());
    }
}
