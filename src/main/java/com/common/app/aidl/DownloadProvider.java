/*
 * Downloads one APK at a time on AsyncTask's thread pool and reports start, percentage progress,
 * then success or error, then finish, to a single RemoteAppUpdateCallback on the main thread.
 * startDownload refuses while a task is running. The task clears mDownloadTask when it ends or is
 * cancelled, which lets the next download start. Bytes go to a temporary file first and are
 * renamed to the final name only after the whole body has been written.
 */
package com.common.app.aidl;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.core.model.OkHttpUtil;
import com.core.model.ProgressRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class DownloadProvider {

    private final Context mContext;
    private DownloadTask mDownloadTask = null;
    private final RemoteAppUpdateCallback mCallback;

    public DownloadProvider(Context context, RemoteAppUpdateCallback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    /**
     * @param apkDownloadFolder apk的文件夹
     * @param versionInfo       版本信息
     * @return 成功true 已在下载false
     */
    public boolean startDownload(String apkDownloadFolder, IVersionInfo versionInfo) {
        // 已经在下载了
        if (checkIsDownloading()) {
            return false;
        }

        // forceUpdate is captured now because the task receives only url, folder and version as
        // strings, yet it must pass the flag on to onDownloadSuccess.
        mDownloadTask = new DownloadTask(versionInfo.isForceUpdate());
        mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, versionInfo.getDownloadUrl(), apkDownloadFolder, versionInfo.getVersion());
        return true;
    }

    boolean checkIsDownloading() {
        return mDownloadTask != null && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean stopDownloading() {
        if (checkIsDownloading()) {
            // cancel(true) interrupts the worker thread. onCancelled then runs instead of
            // onPostExecute, so no success, error or finished event is sent.
            mDownloadTask.cancel(true);
            mDownloadTask = null;
            return true;
        }
        return false;
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private boolean forceUpdate;

        DownloadTask(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallback != null) {
                mCallback.onDownloadStart();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mCallback != null) {
                mCallback.onDownloadProgress(values[0]);
            }
        }

        @Override
        protected String doInBackground(String... parms) {
            try {
                String downloadUrl = parms[0];
                String apkDownloadFoloder = parms[1];
                String version = parms[2];

                // The false and true flags select the final and the temporary name and path for
                // the same url and version.
                String originalName = Utils.getAppMD5Name(downloadUrl, version, false);
                String originalPath = Utils.getAppDownloadPath(apkDownloadFoloder, originalName, false);
                // 当已完整文件已经存在了，则不用再下载直接返回
                File originalFile = new File(originalPath);
                // A finished file from an earlier run is reused, so success is reported with no
                // network request and no progress events.
                if (originalFile.exists()) {
                    return originalPath;
                }

                // 创建相关文件夹
                File targetFolderFile = new File(apkDownloadFoloder);
                if (!targetFolderFile.exists()) {
                    targetFolderFile.mkdirs();
                }

                String tempName = Utils.getAppMD5Name(downloadUrl, version, true);
                String tempPath = Utils.getAppDownloadPath(apkDownloadFoloder, tempName, true);

                OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                Response response = OkHttpUtil.downloadFile(okHttpClient, downloadUrl, new ProgressRequestListener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        // Progress is the written fraction scaled to 0–100 and truncated, for
                        // example 1536 of 2048 bytes gives 0.75 × 100 = 75.
                        publishProgress((int) (((double)bytesWritten / contentLength) * 100));
                    }
                }).execute();
                if (response.isSuccessful()) {
                    // 将临时文件删除
                    File tempFile = new File(tempPath);
                    // Removes a partial file left by an earlier interrupted attempt before writing
                    // again.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    try (InputStream inputSteam = response.body().byteStream();
                         FileOutputStream output = new FileOutputStream(tempFile)) {
                        // Copies the body in 2 KiB chunks. try-with-resources closes both streams
                        // even if a read or write throws, and that IOException reaches the outer
                        // catch.
                        byte[] buffer = new byte[2 * 1024];
                        int len;
                        while ((len = inputSteam.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                        output.flush();
                    }

                    // 将临时文件重命名为完整文件
                    tempFile.renameTo(new File(originalPath));
                    // Only after the rename above does the complete file carry the final name, so
                    // the existence check earlier never sees a half-written APK.
                    return originalPath;
                }
                // A response that did not succeed is closed, and the method falls through to
                // return null, which is reported as an error.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDownloadTask = null;
        }

        @Override
        protected void onPostExecute(String downloadedPath) {
            super.onPostExecute(downloadedPath);
            mDownloadTask = null;
            if (isCancelled()) return;

            if (mCallback != null) {
                // A null or empty path means failure. onDownloadFinished follows the error or
                // success call in both branches.
                if (TextUtils.isEmpty(downloadedPath)) {
                    mCallback.onDoanloadError();
                    mCallback.onDownloadFinished();
                } else {
                    mCallback.onDownloadSuccess(downloadedPath, forceUpdate);
                    mCallback.onDownloadFinished();
                }
            }
        }
    }

}
