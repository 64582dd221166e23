/*
 * Runs an update check and download for an Activity. startCheckUpdate builds a version info and
 * hands it to a lazily created CheckProvider. The result comes back through
 * MyRemoteAppCheckCallback, which stores it and forwards it to the caller's callback. If the
 * Activity is not finishing and an update is needed, it then opens AppInstallActivity for a file
 * already downloaded, or starts and binds AppUpdateService. Once connected, the downloader gets a
 * progress callback and downloads into mDownloadFolder. release undoes the check, the callback and
 * the binding.
 */
package com.common.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.common.app.aidl.AppDownloader;
import com.common.app.aidl.AppUpdateService;
import com.common.app.aidl.CheckProvider;
import com.common.app.aidl.IVersionInfo;
import com.common.app.aidl.RemoteAppCheckCallback;
import com.common.app.aidl.RemoteAppUpdateCallback;
import com.common.widget.ToastHelper;

import java.io.File;
import java.util.Objects;

/**
 * 应用更新启动类，不使用AIDL调用更新
 */
public class AppUpdateUtils {

    /**
     * Holds the info given to the check, and is replaced by the checked result, which the download
     * then uses.
     */
    private IVersionInfo mAppUpdateInfo;
    private CheckProvider mCheckProvider;
    private Activity mContext;
    private RemoteAppCheckCallback mCallback;
    private RemoteAppCheckCallback mMyCheckCallback;
    private ProgressDialog mProgressDialog;
    private final String mDownloadFolder;
    private final ToastHelper mToastHelper;

    /**
     * 获取默认的下载文件夹
     */
    private static String getDefaultApkDownloadPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and getPath then
        // throws NullPointerException. Otherwise the result is the app's external Download
        // directory plus "/appupdate".
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return externalFilesDir.getPath() + File.separator +"appupdate";
    }

    /**
     * 使用默认的下载路径
     * @param context 上下文，这里必须使用Activity类型的上下文
     * @param toastHelper 吐司辅助类
     * @param callback 回调接口，用于获取更新检测结果
     */
    public AppUpdateUtils(Activity context, ToastHelper toastHelper, RemoteAppCheckCallback callback) {
        this(context, toastHelper, callback, getDefaultApkDownloadPath(context));
    }

    /**
     * @param context 上下文，这里必须使用Activity类型的上下文
     * @param toastHelper 吐司辅助类
     * @param callback 回调接口，用于获取更新检测结果
     * @param downloadFolder 下载路径
     */
    public AppUpdateUtils(Activity context, ToastHelper toastHelper, RemoteAppCheckCallback callback, String downloadFolder){
        mContext = context;
        mToastHelper = toastHelper;
        mCallback = callback;
        // The same folder goes to the version info, the CheckProvider and the downloader.
        mDownloadFolder = downloadFolder;
    }

    /**
     * 启动APP检测
     * @param isNeedUpdate 是否需要启动更新，如果为false，后续涉及下载和安装更新的操作都将忽略
     * @param downloadUrl 更新文件的下载路径
     * @param forceUpdate 是否强制更新
     * @param content 版本升级，提示内容
     * @param version 版本号
     */
    public void startCheckUpdate(boolean isNeedUpdate, String downloadUrl, boolean forceUpdate, String content, String version){
        mAppUpdateInfo = new CheckProvider.AppVersionInfo( isNeedUpdate,  downloadUrl, forceUpdate,  content, version, mDownloadFolder);
        startCheckUpdate();
    }

    /**
     * 启动APP检测
     */
    public void startCheckUpdate(){
        // The callback and provider are created once and reused until stopCheckUpdate clears them.
        if (mMyCheckCallback == null){
            mMyCheckCallback = new MyRemoteAppCheckCallback();
        }
        if (mCheckProvider == null){
            mCheckProvider = new CheckProvider(mContext, mDownloadFolder, mMyCheckCallback);
        }
        // Without an earlier call to the five-argument overload, mAppUpdateInfo is null or the
        // last result, and is passed as it is.
        mCheckProvider.startCheckUpdate(mAppUpdateInfo);
    }

    /**
     * 停止应用检测
     */
    public void stopCheckUpdate(){
        if (mCheckProvider != null) {
            mCheckProvider.stopCheck();
        }
        mCheckProvider = null;
        mMyCheckCallback = null;
    }

    private void performMyCheckCallback(IVersionInfo info){
        // The caller is told the result before the finishing check, so it hears about it even
        // while the Activity closes.
        if (mCallback != null){
            mCallback.onCheckResult(info);
        }


        if (mContext.isFinishing()){
            return;
        }

        // mAppUpdateInfo is the same object as info here, since onCheckResult stored it first.
        if (mAppUpdateInfo.isNeedUpdate(mContext)){
            // 检查是否已经下载文件存在，如果存在则直接启动安装界面
            String downloadedPath = mAppUpdateInfo.getDownloadedPath();
            if(!TextUtils.isEmpty(downloadedPath)){
                AppInstallActivity.startActivity(mContext, downloadedPath,  mAppUpdateInfo.isForceUpdate());
            }
            else{
                startDownloadService();
            }
        }

    }

    private class MyRemoteAppCheckCallback implements RemoteAppCheckCallback{
        @Override
        public void onCheckResult(IVersionInfo info) {
            mAppUpdateInfo = info;
            performMyCheckCallback(info);
        }

        @Override
        public void onCheckError() {
            if (mCallback != null){
                mCallback.onCheckError();
            }
        }
    }



    private AppDownloader mAppDownloader;
    private boolean mBound;
    private RemoteAppUpdateCallback mUpdateCallback;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to return an AppDownloader binder within this process.
            // Once connected, the pending download starts.
            mAppDownloader = (AppDownloader)service;
            startDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAppDownloader = null;
        }
    };

    public void startDownloadService(){
        if (mAppUpdateInfo != null){
            // Starting the service as well as binding it lets it keep running after release
            // unbinds. mBound is set right after the bind call, before any connection.
            AppUpdateService.startService(mContext);
            AppUpdateService.bindService(mContext, mServiceConnection);
            mBound = true;
            // This acts only if a connection from an earlier bind already exists. Otherwise
            // mAppDownloader is still null and onServiceConnected starts the download.
            startDownload();
        }
    }

    private void startDownload(){
        try {
            if (mAppDownloader != null){
                // A false result, meaning a download is already running or the downloader refused
                // to start, shows the "downloading" toast.
                if (!startDownloadInternal(mAppUpdateInfo)){
                    mToastHelper.showToast("正在下载...");
                }
            }
        }
        catch (NullPointerException e){
            e.printStackTrace();
            mToastHelper.showToast("下载出错");
        }
    }

    private boolean startDownloadInternal(IVersionInfo versionInfo)
            throws NullPointerException {
        Objects.requireNonNull(versionInfo);
        if (mAppDownloader.checkIsDownloading()) {
            return false;
        } else {
            // The progress callback is registered only once. If startDownload fails,
            // releaseDownloading unregisters it and clears the field, so the next attempt
            // registers it again.
            if (mUpdateCallback == null) {
                mUpdateCallback = new MyRemoteAppUpdateCallback();
                mAppDownloader.registerCallback(mUpdateCallback);
            }
            if (!mAppDownloader.startDownload(mDownloadFolder, versionInfo)){
                releaseDownloading();
                return false;
            }
        }
        return true;
    }

    /**
     * 释放下载相关的资源
     */
    private void releaseDownloading(){
        if (mAppDownloader != null){
            if (mUpdateCallback != null){
                mAppDownloader.unregisterCallback(mUpdateCallback);
                mUpdateCallback = null;
            }
        }
    }

    /**
     * Of its download events, only the error event has a reaction.
     */
    private class MyRemoteAppUpdateCallback implements RemoteAppUpdateCallback{

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onDownloadProgress(int progress) {

        }

        @Override
        public void onDownloadFinished() {

        }

        @Override
        public void onDownloadSuccess(String downloadedPath, boolean forceUpdate) {

        }

        /**
         * 下载出错
         */
        @Override
        public void onDoanloadError() {
            mToastHelper.showToast("下载出错...");
        }
    }


    /**
     * 释放资源，停止应用检测和下载
     */
    public void release(){
        stopCheckUpdate();
        // Unbinds whenever a bind was made, connected or not; the downloader reference is cleared
        // afterwards.
        if (mBound){
            releaseDownloading();
            AppUpdateService.unBindService(mContext, mServiceConnection);
            mBound = false;
            mAppDownloader = null;
        }
    }

}
