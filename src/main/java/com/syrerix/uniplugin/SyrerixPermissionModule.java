/*
 * Lets the uni-app JavaScript side check and request runtime permissions and a few related device
 * states, using flag 1 for granted, 0 for not granted and -1 for denied without a rationale. The
 * check methods answer synchronously and never return -1. Each request method parks its callback
 * in a field of its kind and starts the system dialog; onRequestPermissionsResult then routes
 * every returned permission by its name to the matching field, answers once and clears it.
 * Bluetooth on API 33 and up goes through a system activity answered in onActivityResult, and
 * gotoNotificationSetting opens the notification settings screen.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.ArrayList;
import java.util.List;

public class SyrerixPermissionModule extends UniModule {
    private static final String TAG = "Syrerix";
    /**
     * Key of the single field in every object passed to a request callback.
     */
    private static final String KEY_PERMISSION_FLAG = "flag";

    /** 已授权 */
    private static final int FLAG_TRUE = 1;
    /** 未授权 */
    private static final int FLAG_FALSE = 0;
    /** 永久拒绝 */
    private static final int FLAG_PERMANENT = -1;

    /** 请求 */
    private static final int REQUEST_CODE_LOCATION = 111;
    /**
     * Only REQUEST_CODE_BLE is compared when a result arrives; permission results are routed by
     * permission name, not by these codes.
     */
    private static final int REQUEST_CODE_STORAGE = 222;
    private static final int REQUEST_CODE_RECORD = 333;
    private static final int REQUEST_CODE_CAMERA = 444;
    private static final int REQUEST_CODE_BLE = 555;
    /** 回调 */
    private UniJSCallback locationCallback;
    /**
     * Each slot is nulled after its one invoke, so a second result for the same kind in one batch
     * is dropped.
     */
    private UniJSCallback storageCallback;
    private UniJSCallback recordCallback;
    private UniJSCallback cameraCallback;
    private UniJSCallback bleCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a length mismatch no stored callback is answered, and every slot stays pending.
        if (permissions.length != grantResults.length) {
            UniLogUtils.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            JSONObject data = new JSONObject();

            if (result == PackageManager.PERMISSION_GRANTED) {
                UniLogUtils.d(TAG, "已授权");
                data.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
            } else {
                UniLogUtils.d(TAG, "未授权,结果:" + result);
                // After a denial, a rationale still being shown means the user can be asked again
                // (0); no rationale means a denial with "don't ask again", or blocked by policy
                // (-1).
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mUniSDKInstance.getContext(), permission)) {
                    // 好好教育的情况
                    UniLogUtils.d(TAG, "好好教育下用户，不给权限的结果");
                    data.put(KEY_PERMISSION_FLAG, FLAG_FALSE);
                } else {
                    data.put(KEY_PERMISSION_FLAG, FLAG_PERMANENT);
                }
            }

            // ACCESS_COARSE_LOCATION is also requested but matches no branch, so only the fine
            // location result reaches locationCallback.
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                if (locationCallback != null) {
                    locationCallback.invoke(data);
                    locationCallback = null;
                }
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the system denies this one outright; READ_MEDIA_IMAGES answers instead.
                if (storageCallback != null) {
                    storageCallback.invoke(data);
                    storageCallback = null;
                }
            } else if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)) {
                if (storageCallback != null) {
                    storageCallback.invoke(data);
                    storageCallback = null;
                }
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                if (recordCallback != null) {
                    recordCallback.invoke(data);
                    recordCallback = null;
                }
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                if (cameraCallback != null) {
                    cameraCallback.invoke(data);
                    cameraCallback = null;
                }
            }
        }

    }

    /**
     * From API 33 the system asks the user to switch Bluetooth on, and the answer comes here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request, or one arriving with no pending callback, is passed to
        // the superclass only.
        if (REQUEST_CODE_BLE != requestCode || bleCallback == null) return;
        JSONObject result = new JSONObject();
        // Any result other than RESULT_OK, including the user cancelling, gives 0; this path never
        // reports -1.
        result.put(KEY_PERMISSION_FLAG, resultCode == Activity.RESULT_OK ? FLAG_TRUE : FLAG_FALSE);
        bleCallback.invoke(result);
        bleCallback = null;
    }

    /**
     * 定位状态查询
     */
    @UniJSMethod(uiThread = false)
    public int checkLocationPermission() {
        // Returns 1 or 0 only; coarse location alone counts as 0.
        if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * 请求定位权限
     */
    @UniJSMethod(uiThread = false)
    public void requestLocationPermission(UniJSCallback callback) {
        // A second call before the answer replaces the stored callback, so only the latest caller
        // hears back.
        locationCallback = callback;
        // From API 31 the system ignores a request for fine location without coarse location.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE_LOCATION);
    }

    /**
     * 查询存储权限
     */
    @UniJSMethod(uiThread = false)
    public int checkStoragePermission() {
        // Below API 33 the check uses WRITE_EXTERNAL_STORAGE and from API 33 READ_MEDIA_IMAGES;
        // for example, API 34 takes the second branch.
        Context context = mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13以下
            if (PermissionChecker.PERMISSION_GRANTED
                    != PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return FLAG_FALSE;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13以上
            if (PermissionChecker.PERMISSION_GRANTED
                    != PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                return FLAG_FALSE;
            }
        }

        return FLAG_TRUE;
    }

    /**
     * 请求存储权限
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void requestStoragePermission(UniJSCallback callback) {
        // Stored before asking, and answered by the WRITE_EXTERNAL_STORAGE result below API 33 or
        // the READ_MEDIA_IMAGES result from API 33.
        storageCallback = callback;

        List<String> requestPermissionList = new ArrayList<>();
        // Added for every API level; from API 33 its result is not routed to storageCallback.
        requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13以下
            requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13以上
            requestPermissionList.add(Manifest.permission.READ_MEDIA_AUDIO);
            requestPermissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            requestPermissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            return;
        }

        // Results for READ_EXTERNAL_STORAGE and READ_MEDIA_AUDIO/VIDEO, and from API 33 for
        // WRITE_EXTERNAL_STORAGE, fall into no branch of onRequestPermissionsResult and are ignored.
        String [] permissions = requestPermissionList.toArray(new String[0]);
        ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE_STORAGE);
    }

    /**
     * 查询麦克风权限
     */
    @UniJSMethod(uiThread = false)
    public int checkRecordPermission() {
        if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO)) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * 请求麦克风权限
     */
    @UniJSMethod(uiThread = false)
    public void requestRecordPermission(UniJSCallback callback) {
        recordCallback = callback;
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // The answer arrives in onRequestPermissionsResult, which routes RECORD_AUDIO to
        // recordCallback.
        ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE_RECORD);
    }

    /**
     * 查询通知权限
     */
    @UniJSMethod(uiThread = false)
    public int checkNotificationPermission() {
        // Reports the app-wide notification switch, not a runtime permission grant; there is no
        // matching request method, and gotoNotificationSetting is the way to change it.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mUniSDKInstance.getContext());
        boolean isOpened = notificationManagerCompat.areNotificationsEnabled();
        if (isOpened) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * 查询蓝牙权限
     */
    @UniJSMethod(uiThread = false)
    public int checkBlePermission() {
        // Reports whether the Bluetooth radio is on, not whether any Bluetooth permission is
        // granted.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * 查询扫描权限蓝牙连接权限
     */
    @UniJSMethod(uiThread = false)
    public int checkBleScanAndConnectPermission() {
        // BLUETOOTH_SCAN是Android 12之后推出
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below API 31 there are no separate scan and connect permissions to grant, so 1 is
            // returned unconditionally.
            return FLAG_TRUE;
        }

        Context context = mUniSDKInstance.getContext();
        // Both permissions must be granted: a missing BLUETOOTH_SCAN gives 0 without checking
        // BLUETOOTH_CONNECT.
        boolean denied = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PermissionChecker.PERMISSION_GRANTED;

        if (denied) {
            return FLAG_FALSE;
        }

        denied = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PermissionChecker.PERMISSION_GRANTED;
        if (denied) {
            return FLAG_FALSE;
        }

        return FLAG_TRUE;
    }

    /**
     * 请求蓝牙使能
     */
    @UniJSMethod(uiThread = false)
    public void requestBlePermission(UniJSCallback callback) {
        // 直接开启
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean flag = false;
        // A device without Bluetooth has no adapter, and the flag stays 0. From API 31 switching on
        // needs BLUETOOTH_CONNECT; without it the system throws, and the flag stays 0 too.
        try {
            if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 enable() always returns false, so the system's request is shown.
                bleCallback = callback;
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLE);
                return;
            }
            // Below API 33 the answer is synchronous, and a true flag means enable() accepted the
            // request and the radio has started turning on.
            flag = bluetoothAdapter != null && bluetoothAdapter.enable();
        } catch (SecurityException e) {
            UniLogUtils.w(TAG, "蓝牙使能失败: " + e.getLocalizedMessage());
            // Clears a callback stored just before a throwing startActivityForResult, so
            // onActivityResult cannot answer again after the 0 sent below.
            bleCallback = null;
        }

        JSONObject data = new JSONObject();
        // Only 1 or 0 is sent; -1 is never reported for Bluetooth.
        data.put(KEY_PERMISSION_FLAG, flag ? FLAG_TRUE : FLAG_FALSE);

        if (callback != null) {
            callback.invoke(data);
        }
    }

    /**
     * 查询相机权限
     */
    @UniJSMethod(uiThread = false)
    public int checkCameraPermission() {
        if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA)) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * 请求相机权限
     */
    @UniJSMethod(uiThread = false)
    public void requestCameraPermission(UniJSCallback callback) {
        cameraCallback = callback;
        String[] permissions = {Manifest.permission.CAMERA};
        // The answer arrives in onRequestPermissionsResult, which routes CAMERA to cameraCallback.
        ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE_CAMERA);
    }

    /**
     * 跳转到系统中，应用的推送设置
     */
    @UniJSMethod(uiThread = false)
    public void gotoNotificationSetting() {
        // The intent is built once and reused by the fallback below, so extras from the first
        // attempt stay on it.
        final Context context = mUniSDKInstance.getContext();
        final ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = appInfo.uid;
        Intent intent = new Intent();

        try {
            // From API 26 the public settings action with EXTRA_APP_PACKAGE is used; older systems
            // get the same action string with "app_package" and "app_uid" extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, uid);
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", pkg);
                intent.putExtra("app_uid", uid);
            }
            // Starting from a context that may not be an Activity can throw, which sends control
            // to the fallback.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 失败时跳转到应用详情页
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            intent.putExtra("package", pkg);
            intent.setData(Uri.fromParts("package", pkg, null));
            context.startActivity(intent);
        }
    }
}
