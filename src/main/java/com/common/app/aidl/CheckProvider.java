/*
 * Runs an update check off the main thread for an IVersionInfo and reports the outcome to a
 * RemoteAppCheckCallback on the main thread. startCheckUpdate starts a CheckTask unless one is
 * still running, stopCheck cancels it, and the task clears its own reference when it completes.
 * When no update is needed, the APK download folder is deleted. AppVersionInfo is a ready-made
 * IVersionInfo that holds the values passed to its constructor.
 */
package com.common.app.aidl;

import android.content.Context;
import android.os.AsyncTask;

public class CheckProvider {

    final Context mContext;
    CheckTask mCheckTask;
    private final String mApkDownloadFolder;
    final RemoteAppCheckCallback mRemoteAppCheckCallback;

    public CheckProvider(Context context, String apkDownloadFolder, RemoteAppCheckCallback callback) {
        mContext = context.getApplicationContext();
        mApkDownloadFolder = apkDownloadFolder;
        mRemoteAppCheckCallback = callback;
    }

    public void startCheckUpdate(IVersionInfo versionInfo) {
        // A second call while a check is pending or running is ignored, so at most one task exists
        // at a time.
        if (mCheckTask == null || mCheckTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCheckTask = new CheckTask();
            mCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, versionInfo);
        }
    }

    public void stopCheck() {
        if (mCheckTask != null && mCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled task skips onPostExecute and runs onCancelled instead, so neither
            // callback method fires.
            mCheckTask.cancel(true);
            mCheckTask = null;
        }
    }

    private class CheckTask extends AsyncTask<IVersionInfo, Void, IVersionInfo> {

        @Override
        protected IVersionInfo doInBackground(IVersionInfo... params) {
            try {
                IVersionInfo versionInfo = params[0];
                if (versionInfo == null) {
                    return null;
                }

                // isNeedUpdate runs on the worker thread, so an implementation may block here
                // without stalling the UI.
                boolean needUpdate = versionInfo.isNeedUpdate(mContext);
                if (!needUpdate) {
                    Utils.deleteDir(mApkDownloadFolder); // 如果不需要更新，则清除该文件夹
                    // Both outcomes return the same info, so the callback gets onCheckResult
                    // whether or not an update is needed. Only a null input or an exception leads
                    // to onCheckError.
                    return versionInfo;
                }

                return versionInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(IVersionInfo versionInfo) {
            // Cleared first so that startCheckUpdate can launch a new check, even from inside the
            // callback below.
            mCheckTask = null;
            if (isCancelled()) return;

            if(mRemoteAppCheckCallback != null) {
                if (versionInfo != null) {
                    mRemoteAppCheckCallback.onCheckResult(versionInfo);
                } else {
                    mRemoteAppCheckCallback.onCheckError();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mCheckTask = null;
        }
    }

    /**
     * 更加方便用户直接实现的IVersionInfo
     */
    public static class AppVersionInfo implements IVersionInfo {

        final String downloadedPath;
        String downloadUrl;
        boolean forceUpdate;
        String content;
        String version;
        boolean needUpdate;

        public AppVersionInfo(boolean needUpdate, String downloadUrl, boolean forceUpdate, String content, String version, String apkDownloadFolder) {
            this.needUpdate = needUpdate;
            this.downloadUrl = downloadUrl;
            this.forceUpdate = forceUpdate;
            this.content = content;
            this.version = version;

            // Computed once here, so later changes to downloadUrl or version do not move this
            // path.
            this.downloadedPath = Utils.makeApkDownloadedPath(downloadUrl, apkDownloadFolder, version);
        }

        @Override
        public boolean isNeedUpdate(Context context) {
            return needUpdate;
        }

        @Override
        public String getDownloadUrl() {
            return downloadUrl;
        }

        @Override
        public boolean isForceUpdate() {
            return forceUpdate;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getDownloadedPath() {
            return downloadedPath;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

}
