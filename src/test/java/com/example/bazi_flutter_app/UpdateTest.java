package com.example.bazi_flutter_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.common.app.AppInstallActivity;
import com.common.app.aidl.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** AndroidCheckUpdate.checkUpdate (check, download, install) and AppInstallActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "PK\u0003\u0004 not really an apk".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, but each Robolectric test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = Host.serve("/app.apk", APK, requests);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        main = Host.start(new Intent());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void checkUpdate(int needUpdate, String link) {
        Map<String, Object> args = Host.map("needUpdate", needUpdate, "is_force", 0, "download_link", link, "content", "fixes");
        assertTrue(Host.call(main, "AndroidCheckUpdate", "checkUpdate", args).done);
    }

    private File apkFile(String link) {
        File folder = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "appupdate");
        return new File(folder, Utils.getAppMD5Name(link, "new_version", false));
    }

    /** The next activity started from the app (services and activities alike), waiting up to 10 s. */
    private Intent nextStarted(long millis) {
        for (long waited = 0; ; waited += 10) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null || waited >= millis) {
                return intent;
            }
            Host.idle(10);
        }
    }

    private static ShadowActivity.IntentForResult installer(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, next.intent.getAction());
        assertEquals("content", next.intent.getData().getScheme());
        assertEquals("com.telrinor.guangyan.fileprovider", next.intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", next.intent.getType());
        return next;
    }

    @Test
    public void downloadsThenInstallsAndACancelledInstallKeepsTheApk() throws Exception {
        checkUpdate(1, url);
        Intent install = nextStarted(10000);
        assertNotNull(install);
        assertEquals(AppInstallActivity.class.getName(), install.getComponent().getClassName());
        File apk = apkFile(url);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(1, requests.get());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppInstallActivity activity = Robolectric.buildActivity(AppInstallActivity.class, install).setup().get();
        shadowOf(activity).receiveResult(installer(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(apk.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUpdateClearsTheFolderAndADownloadedApkInstallsWithoutRequest() throws Exception {
        File apk = apkFile(url);
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), APK);
        checkUpdate(0, url);
        for (int i = 0; i < 1000 && apk.getParentFile().exists(); i++) {
            Host.idle(10);
        }
        assertFalse(apk.getParentFile().exists());
        assertNull(nextStarted(300));

        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), APK);
        checkUpdate(1, url);
        Intent install = nextStarted(10000);
        assertEquals(AppInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(apk.getPath(), install.getStringExtra("extra_apk_path"));
        assertEquals(0, requests.get());
    }

    @Test
    public void failedDownloadShowsError() {
        String missing = url.replace("app.apk", "missing.apk");
        checkUpdate(1, missing);
        for (int i = 0; i < 1000 && !"下载出错...".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Host.idle(10);
        }
        assertEquals("下载出错...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.get());
        assertFalse(apkFile(missing).exists());
        assertNull(nextStarted(0));
    }

    @Test
    public void installAsksForUnknownSourcesAndAFailedInstallDeletesTheApk() throws Exception {
        File apk = apkFile(url);
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), APK);
        AppInstallActivity.startActivity(app, apk.getPath(), false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AppInstallActivity activity = Robolectric.buildActivity(AppInstallActivity.class, nextStarted(0)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, shadow.getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(1, AppInstallActivity.APK_INSTALL_PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("允许来自此来源的应用"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadow.receiveResult(installer(activity).intent, Activity.RESULT_FIRST_USER, null);
        assertFalse(apk.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionWithoutUnknownSourcesSendsToSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AppInstallActivity.startActivity(app, apkFile(url).getPath(), false);
        AppInstallActivity activity = Robolectric.buildActivity(AppInstallActivity.class, nextStarted(0)).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
