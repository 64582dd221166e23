package com.common.app.aidl;

import android.content.Context;

public interface IVersionInfo {

    /**
     * 是否需要进行OTA升级
     *
     * @param context 上下文类
     * @return 是否需要[true:需要; false:不需要]
     */
    boolean isNeedUpdate(Context context);

    /**
     * OTA升级.apk地址
     *
     * @return OTA升级.apk地址
     */
    String getDownloadUrl();

    /**
     * 是否强制升级
     *
     * @return 是否强制升级[true:需要; false:不需要]
     */
    boolean isForceUpdate();

    /**
     * 获取版本升级，提示内容
     *
     * @return 版本升级，提示内容
     */
    String getContent();

    /**
     * 返回下载好的apk的路径
     * @return
     */
    String getDownloadedPath();
    /**
     * 版本号
     * @return
     */
    String getVersion();

}
