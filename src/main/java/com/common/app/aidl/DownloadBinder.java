/*
 * In-process binder that the update service returns from onBind. It owns one lazily created
 * DownloadProvider and passes each of that provider's download events to every callback registered
 * here, in registration order.
 */
package com.common.app.aidl;

import android.content.Context;
import android.os.Binder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载实现
 */
public class DownloadBinder extends Binder implements AppDownloader {

    private final Context mContext;
    private DownloadProvider mDownloader;

    /**
     * Copy-on-write, so a callback can register or unregister while events are being delivered,
     * because each loop walks a snapshot. Registering the same callback twice delivers each event
     * to it twice, and remove drops only one entry.
     */
    private final List<RemoteAppUpdateCallback> mRemoteCallbacks = new CopyOnWriteArrayList<>();

    public DownloadBinder(Context context) {
        mContext = context;
    }

    @Override
    public void registerCallback(RemoteAppUpdateCallback remoteAppUpdateCallback) {
        mRemoteCallbacks.add(remoteAppUpdateCallback);
    }

    @Override
    public void unregisterCallback(RemoteAppUpdateCallback remoteAppUpdateCallback) {
        mRemoteCallbacks.remove(remoteAppUpdateCallback);
    }

    @Override
    public boolean startDownload(String apkDownloadFolder, IVersionInfo versionInfo) {
        // Created on the first startDownload and reused afterwards, so a later call starts a new
        // task only when the previous one has ended. The folder argument applies per call.
        if (mDownloader == null) {
            mDownloader = new DownloadProvider(mContext, new RemoteAppUpdateCallback() {
                @Override
                public void onDownloadStart() {
                    for (RemoteAppUpdateCallback callback : mRemoteCallbacks) {
                        callback.onDownloadStart();
                    }
                }

                @Override
                public void onDownloadProgress(int process) {
                    for (RemoteAppUpdateCallback callback : mRemoteCallbacks) {
                        callback.onDownloadProgress(process);
                    }
                }

                @Override
                public void onDoanloadError() {
                    for (RemoteAppUpdateCallback callback : mRemoteCallbacks) {
                        callback.onDoanloadError();
                    }
                }

                @Override
                public void onDownloadSuccess(String downloadedPath, boolean forceUpdate) {
                    for (RemoteAppUpdateCallback callback : mRemoteCallbacks) {
                        callback.onDownloadSuccess(downloadedPath, forceUpdate);
                    }
                }

                @Override
                public void onDownloadFinished() {
                    for (RemoteAppUpdateCallback callback : mRemoteCallbacks) {
                        callback.onDownloadFinished();
                    }
                }
            });
        }
        // Returns false when a download is already running.
        return mDownloader.startDownload(apkDownloadFolder, versionInfo);
    }

    @Override
    public boolean checkIsDownloading() {
        // False until the first startDownload, since no provider exists before then.
        if (mDownloader != null) {
            return mDownloader.checkIsDownloading();
        }
        return false;
    }

}
