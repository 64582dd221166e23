/*
 * Callbacks for confirming or cancelling a dialog about an APK path.
 */
package com.common.app;

public interface OnDialogClickListener {

    void onConfirm(String apkPath);

    void onCancel(String apkPath);
}
