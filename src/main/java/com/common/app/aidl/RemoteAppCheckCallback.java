/*
 * Receives a version check's outcome: the checked info, or an error.
 */
package com.common.app.aidl;

public interface RemoteAppCheckCallback {

    void onCheckResult(IVersionInfo versionInfo);

    void onCheckError();

}
