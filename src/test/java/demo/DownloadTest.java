/*
 * Drives DownloadUtils from request to install under Robolectric. launch resets storage and
 * FileProvider state, starts the activity, sets the storage permission and the install-sources
 * flag, and then asks for the apk. completeDownload fires the completion broadcast for the single
 * queued request and runs the main looper so the receiver acts. assertInstallStarted checks the
 * view intent that hands the file to the package installer through a content URI. The tests cover
 * the direct path, the permission request that holds the download until the grant, and the
 * settings round trip when unknown sources are blocked.
 */
package demo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import demo.Utils.CommonUtils;
import demo.Utils.DownloadUtils;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadTest extends AppTestCase {

    private static final String URL = "http://127.0.0.1:1/files/game.apk";

    private ShadowApplication app;
    private ShadowDownloadManager downloads;

    private void launch(boolean permitted, boolean installAllowed) throws Exception {
        // Robolectric keeps the public Download folder outside external storage, and FileProvider
        // caches the roots it found in the previous test's folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Clearing this cache through setStatic makes FileProvider rebuild its roots from the
        // external directory set just above, instead of reusing folders from an earlier test.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        start();
        app = shadowOf(activity.getApplication());
        // Drops whatever start() launched, such as the splash, so later checks see only intents
        // that follow the download call.
        app.clearNextStartedActivities();
        if (permitted) {
            // Granted before the download is asked for, so the permitted case queues the request
            // at once and the other case has to ask first.
            app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // Sets what canRequestPackageInstalls reports, which decides between installing directly
        // and showing the settings dialog once the download completes.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installAllowed);
        downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        new DownloadUtils(activity).start(URL, "Game");
    }

    private void completeDownload() {
        // Exactly one request must be queued, because the broadcast below names only the first id.
        assertEquals(1, downloads.getRequestCount());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)); // Robolectric's first id
        // The completion receiver's work runs on the main looper, and idling it lets the install
        // or the dialog happen before the caller asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void assertInstallStarted() {
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the FileProvider rather than a file path, and it
        // can read it only under the grant checked below.
        assertEquals("content://com.fkxgsc.sy.fileProvider/download/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadsTheApkAndInstallsItWhenComplete() throws Exception {
        launch(true, true);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(URL, request.getUri().toString());
        assertEquals("Game", request.getTitle().toString());
        // The Download folder lies under external storage because launch pointed the public
        // directory there.
        assertTrue(request.getDestination().getPath().endsWith("/Download/game.apk"));
        // Nothing is installed before the download completes.
        assertNull(app.getNextStartedActivity());
        completeDownload();
        assertInstallStarted();
    }

    @Test
    public void asksForStoragePermissionAndDownloadsOnceGranted() throws Exception {
        launch(false, true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(CommonUtils.Code_PERMISSION, asked.requestCode);
        // No request is queued while the permission is still outstanding.
        assertEquals(0, downloads.getRequestCount());

        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, and the matching request code
        // routes the callback back to the waiting download.
        activity.onRequestPermissionsResult(CommonUtils.Code_PERMISSION, asked.requestedPermissions, new int[]{0});
        assertEquals(1, downloads.getRequestCount());
        assertEquals(URL, shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void opensInstallSettingsWhenUnknownSourcesAreBlocked() throws Exception {
        launch(true, false);
        completeDownload();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With installs blocked, completion shows the dialog instead of starting the installer.
        assertNull(app.getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posts to the main thread before the check.
        shadowOf(activity.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The package: URI names the app itself, so settings opens this app's own install toggle.
        assertEquals("package:com.fkxgsc.sy", settings.intent.getDataString());
        assertEquals(CommonUtils.Code_INSTALLPACKAGES, settings.requestCode);

        // Result code 0 is RESULT_CANCELED, yet the install is still expected, so the app decides
        // by checking the flag again rather than by the result code.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onActivityResult(CommonUtils.Code_INSTALLPACKAGES, 0, null);
        assertInstallStarted();
    }
}
