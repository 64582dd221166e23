/*
 * Contract for starting one APK download from an IVersionInfo, asking whether a download is
 * running, and adding or removing progress callbacks.
 */
package com.common.app.aidl;

public interface AppDownloader {

    boolean startDownload(String apkDownloadFolder, IVersionInfo info);
    boolean checkIsDownloading();
    /**
     * 增加一个下载进度回调
     * @param remoteAppUpdateCallback
     */
    void registerCallback(RemoteAppUpdateCallback remoteAppUpdateCallback);

    /**
     * 注销一个下载进度回调
     * @param remoteAppUpdateCallback
     */
    void unregisterCallback(RemoteAppUpdateCallback remoteAppUpdateCallback);

}
