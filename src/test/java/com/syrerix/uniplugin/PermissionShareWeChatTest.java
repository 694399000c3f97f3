/*
 * Checks the permission checks, requests and result routing of SyrerixPermissionModule, and the
 * video sharing of SyrerixShareModule, against Robolectric's shadow application and activity. A
 * check answers 1 or 0 depending on what the shadow has granted. Requests are recorded on the host
 * activity, and the tests feed results back through onRequestPermissionsResult or
 * onActivityResult, then read the flag each callback got. Tests that change Build.VERSION.SDK_INT
 * restore it in finally, because the field is static and later tests share it. The last test
 * checks the manifest entry of WXEntryActivity.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.syrerix.ixcam.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionShareWeChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;
    private SyrerixPermissionModule permissions;
    private SyrerixShareModule share;

    @Before
    public void setUp() {
        host = new TestHost();
        permissions = host.module(SyrerixPermissionModule.class);
        share = host.module(SyrerixShareModule.class);
    }

    /**
     * Replays the most recent request recorded on the activity with the given results, so the
     * request code and the permission list always match what the module asked for.
     */
    private void answer(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void checksAnswerOneWhenGrantedAndZeroWhenNot() {
        // Nothing is granted at first, so the three checks sum to zero.
        assertEquals(0, permissions.checkLocationPermission() + permissions.checkRecordPermission() + permissions.checkCameraPermission());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        assertEquals(1, permissions.checkLocationPermission());
        assertEquals(1, permissions.checkRecordPermission());
        assertEquals(1, permissions.checkCameraPermission());
    }

    @Test
    public void storageCheckReadsMediaImagesFromApi33AndWriteStorageBelow() {
        // At the runner's SDK level, READ_MEDIA_IMAGES alone satisfies the storage check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(1, permissions.checkStoragePermission());

        int sdk = Build.VERSION.SDK_INT;
        // Below API 33, here at 32, that grant no longer counts and WRITE_EXTERNAL_STORAGE is
        // needed instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertEquals(0, permissions.checkStoragePermission());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals(1, permissions.checkStoragePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void eachResultReachesItsOwnCallbackOnce() {
        TestHost.Callback location = new TestHost.Callback();
        TestHost.Callback storage = new TestHost.Callback();
        TestHost.Callback record = new TestHost.Callback();
        TestHost.Callback camera = new TestHost.Callback();
        // Location asks for fine and then coarse; storage asks for the write permission and the
        // three media permissions together.
        permissions.requestLocationPermission(location);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        permissions.requestStoragePermission(storage);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
            shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        permissions.requestRecordPermission(record);
        // Only the last request can still be inspected on the shadow, so the permissions of the
        // record request go unchecked.
        permissions.requestCameraPermission(camera);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        // Results come back out of request order, under codes 444, 111 and 222, which the
        // assertions below tie to camera, location and storage.
        permissions.onRequestPermissionsResult(444, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        permissions.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        // Storage is denied only WRITE_EXTERNAL_STORAGE and granted the three media permissions,
        // which still yields flag 1.
        permissions.onRequestPermissionsResult(222, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, new int[]{-1, 0, 0, 0});
        // A second result for 111 arrives after location has already answered; location must still
        // hold a single -1.
        permissions.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});

        assertEquals(1, camera.received.size());
        assertEquals(1, camera.json(0).getIntValue("flag"));
        assertEquals(1, location.received.size());
        assertEquals(-1, location.json(0).getIntValue("flag"));
        assertEquals(1, storage.json(0).getIntValue("flag"));
        // No result was given for the record request, so its callback stays silent.
        assertTrue(record.received.isEmpty());
    }

    @Test
    public void denialIsZeroWithARationaleAndMinusOneWithout() {
        TestHost.Callback first = new TestHost.Callback();
        permissions.requestRecordPermission(first);
        // A denial without a rationale answers -1.
        answer(-1);
        assertEquals(-1, first.json(0).getIntValue("flag"));

        // Once the system would show a rationale, the same denial answers 0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        TestHost.Callback second = new TestHost.Callback();
        permissions.requestRecordPermission(second);
        answer(-1);
        assertEquals(0, second.json(0).getIntValue("flag"));
    }

    @Test
    public void resultsOfAnotherLengthAnswerNobody() {
        TestHost.Callback camera = new TestHost.Callback();
        permissions.requestCameraPermission(camera);

        // Two results for a one-permission request match no pending request, so the camera
        // callback gets nothing.
        answer(0, 0);

        assertTrue(camera.received.isEmpty());
    }

    @Test
    public void notificationAndBluetoothChecks() {
        // Notifications are enabled by default in the shadow, and the check reports that as 1.
        assertEquals(1, permissions.checkNotificationPermission());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(0, permissions.checkNotificationPermission());

        // With Bluetooth switched off the check answers 0, and the request starts the system
        // enable screen for a result instead of answering.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(0, permissions.checkBlePermission());
        TestHost.Callback enable = new TestHost.Callback();
        permissions.requestBlePermission(enable);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(enable.received.isEmpty());
        // Only the activity result with RESULT_OK under the same request code produces flag 1.
        permissions.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, enable.json(0).getIntValue("flag"));

        int sdk = Build.VERSION.SDK_INT;
        // On API 32 the request answers at once with flag 1, and the check reports 1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            TestHost.Callback direct = new TestHost.Callback();
            permissions.requestBlePermission(direct);
            assertEquals(1, direct.json(0).getIntValue("flag"));
            assertEquals(1, permissions.checkBlePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The combined check needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; scan alone gives 0.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(0, permissions.checkBleScanAndConnectPermission());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(1, permissions.checkBleScanAndConnectPermission());
    }

    @Test
    public void gotoNotificationSettingOpensThisAppsSettings() {
        permissions.gotoNotificationSetting();

        // The intent goes to this app's notification settings, named by its package in
        // EXTRA_APP_PACKAGE.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.syrerix.ixcam", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void shareVideoFileOpensAChooserWithTheProvidersUri() throws Exception {
        // The file is placed under the files directory so the provider can map it to a content
        // uri.
        File video = new File(app.getFilesDir(), "video/rec.mp4");
        assertTrue(video.getParentFile().mkdirs());
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        TestHost.Callback callback = new TestHost.Callback();

        // Paths are spliced into the JSON as they are; docPath is the files directory and
        // fileFullPathName is the video inside it.
        share.shareVideoFile(JSON.parseObject("{\"docPath\":\"" + app.getFilesDir() + "\",\"fileFullPathName\":\"" + video + "\"}"), callback);

        assertEquals(0, callback.json(0).getIntValue("code"));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(FileProvider.getUriForFile(app, "com.syrerix.ixcam.dc.fileprovider", video), uri);
        // Reading through the content resolver returns the file's three bytes, so the provider
        // serves the actual file.
        assertArrayEquals(new byte[]{1, 2, 3}, app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void shareVideoFileChecksItsArguments() {
        // A missing fileFullPathName, a missing docPath and a file that does not exist answer -1,
        // -2 and -3 in turn, matching -1 - i.
        String[] calls = {"{\"fileFullPathName\":\"/x.mp4\"}", "{\"docPath\":\"/\"}", "{\"docPath\":\"/\",\"fileFullPathName\":\"/none.mp4\"}"};
        for (int i = 0; i < calls.length; i++) {
            TestHost.Callback callback = new TestHost.Callback();
            share.shareVideoFile(JSON.parseObject(calls[i]), callback);
            assertEquals(-1 - i, callback.json(0).getIntValue("code"));
        }
        // None of the argument errors may start an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void weChatCallbackIntentStartsTheExportedEntryActivity() {
        Intent intent = new Intent().setClassName(app, WXEntryActivity.class.getName());

        // The activity must resolve from an explicit intent and be exported, which lets other apps
        // start it; setup runs its lifecycle to show it starts without throwing.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();

        assertTrue(info.exported);
    }
}
