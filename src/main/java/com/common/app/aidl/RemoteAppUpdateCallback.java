package com.common.app.aidl;

public interface RemoteAppUpdateCallback {

    /**
     * 开始下载
     */
    void onDownloadStart();

    /**
     * 进度,写进度
     */
    void onDownloadProgress(int progress);

    /**
     * 下载失败
     */
    void onDoanloadError();

    /**
     * 下载成功
     * @param downloadedPath 下载目标地址
     * @param forceUpdate 是否强制更新
     */
    void onDownloadSuccess(String downloadedPath, boolean forceUpdate);

    /**
     * 下载完
     */
    void onDownloadFinished();

}
