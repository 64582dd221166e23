/*
 * Installs one APK file whose path arrives as an intent extra, on a blank full-screen FrameLayout.
 * onCreate reads the path into mApkPath and runs checkIsAndroidO. From Android O that check either
 * installs at once, asks for the install permission, or shows a help dialog that opens the
 * unknown-sources settings page. Each return from settings repeats the check. installAPK hands the
 * file to the system installer through ACTION_VIEW. When the installer returns, the activity
 * finishes, first passing the file to Utils.deleteFile if the result is RESULT_FIRST_USER.
 */
package com.common.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.common.app.aidl.Utils;
import com.common.utils.PermissionsCheckUtils;

import java.io.File;

/**
 * 用于安装APP的Activity
 */
public class AppInstallActivity extends AppCompatActivity implements OnDialogClickListener{

    /**
     * REQ_APK_INSTALL serves both the permission request and the settings-screen request.
     */
    private static final String EXTRA_APK_PATH = "extra_apk_path";
    private static final int GET_UNKNOWN_APP_SOURCES = 1;
    private static final int REQUEST_CODE_INSTALL = 11;
    private String mApkPath;
    private static final int REQ_APK_INSTALL = 1;

    public static final String [] APK_INSTALL_PERMISSIONS = new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES};

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. With forceUpdate,
     * FLAG_ACTIVITY_CLEAR_TASK also clears the target task first, so the installer screen is left
     * alone in it.
     */
    public static void startActivity(Context context, String apkPath, boolean forceUpdate){
        Intent intent = new Intent(context, AppInstallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (forceUpdate){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(EXTRA_APK_PATH, apkPath);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The path is re-read from the intent, not from saved state, so a recreated activity runs
        // the whole permission check again.
        super.onCreate(savedInstanceState);
        FrameLayout contentView = new FrameLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        setContentView(contentView);
        mApkPath = getIntent().getStringExtra(EXTRA_APK_PATH);
        checkIsAndroidO();
    }

    /**
     * Stops at the first denied permission and returns true. It returns false only when every
     * permission is granted, including for an empty array.
     */
    static boolean lacksPermissions(Context context, String... permissions) {
        boolean lacked = false;
        for (final String permission : permissions) {
            lacked = lacksPermission(context, permission);
            if (lacked) {
                break;
            }
        }
        return lacked;
    }

    private static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * From Android O the user must allow installs from this app. If that is already allowed,
     * installation starts at once; otherwise the runtime request result arrives in
     * onRequestPermissionsResult, or, when the permission is already granted, the dialog sends the
     * user to the unknown-sources settings page.
     */
    private void checkIsAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                installAPK();
            } else {
                if (lacksPermissions(AppInstallActivity.this, APK_INSTALL_PERMISSIONS)){
                    requestPermissions(APK_INSTALL_PERMISSIONS, REQ_APK_INSTALL);
                    return;
                }
                showHelpDialog();
            }
        } else {
            installAPK();
        }
    }

    /**
     * If the extra was missing, mApkPath is null and new File throws NullPointerException.
     */
    private void installAPK() {
        File file = new File(mApkPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileprovider", and it must match a provider
            // declared for this app.
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivityForResult(intent, REQUEST_CODE_INSTALL);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivityForResult(intent, REQUEST_CODE_INSTALL);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the install starts directly. Otherwise the dialog sends the user to the
        // settings page, where installs from this app can be allowed by hand.
        if (requestCode == REQ_APK_INSTALL) {
            if (PermissionsCheckUtils.hasAllPermissionsGranted(grantResults)) {
                installAPK();
            }
            else {
                showHelpDialog();
            }
        }
    }

    private void showHelpDialog(){
        String message = "请选择" + '\"' + "允许来自此来源的应用" + '\"';
        // The dialog can't be closed by back or an outside touch, so its single button is the only
        // way on.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI opens the unknown-sources page for this app alone.
                        // The result comes back to onActivityResult under REQ_APK_INSTALL.
                        Uri packageUri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        startActivityForResult(intent, REQ_APK_INSTALL);
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from settings, the check runs again. If installs are still not allowed, the
        // permission request or this dialog appears once more, so the loop repeats until the user
        // allows it.
        if (requestCode == REQ_APK_INSTALL) {
            checkIsAndroidO();
        }
        else if (requestCode == REQUEST_CODE_INSTALL){
            if (resultCode == RESULT_CANCELED){

            }
            else if (resultCode == RESULT_FIRST_USER){
                Utils.deleteFile(mApkPath);
            }
            finish();
        }
    }


    @Override
    public void onConfirm(String apkPath) {

    }

    @Override
    public void onCancel(String apkPath) {

    }

    /**
     * 获取应用程序名称
     */
    public static String getAppName(Context context) {
        // Any failure returns null, for example a failed package lookup or a label that isn't a
        // string resource.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
