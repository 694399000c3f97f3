/*
 * Exposes Wi-Fi helpers to uni-app JavaScript: a location-permission check, the Wi-Fi switch
 * state, the name of the connected network and a scan of nearby networks. Except isWifiEnable,
 * which returns a boolean directly, results go back as a JSONObject passed to a UniJSCallback.
 * checkLocationPermission either answers at once or stores its callback and asks the system, and
 * onRequestPermissionsResult later answers with code 0 or -1 and clears the stored callback.
 * startScan also stores its callback, and the SyrerixWifi scan callback fires it once. The methods
 * share one SyrerixWifi helper, which each creates when it is still null.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.wifi.SyrerixWifi;
import com.syrerix.wifi.WifiBean;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.List;

public class SyrerixWifiModule extends UniDestroyableModule {
    private static final String TAG = "NaxWiFi";
    /**
     * Compared in onRequestPermissionsResult so that results of other permission requests are
     * ignored.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Both permissions are asked for together; the check succeeds only when neither is missing.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private SyrerixWifi syrerixWifi;
    /**
     * Held only while a system permission request is pending, then cleared after one use so the
     * JavaScript side is answered once.
     */
    private UniJSCallback callbackPermission;
    /**
     * Nulled after the first result list, so later scan results for the same call are dropped.
     */
    private UniJSCallback callbackWifiScan;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_CODE == requestCode) {

            // 0 when every permission was granted; no results (an interrupted request) or the
            // first denial give PERMISSION_DENIED (-1), and a denial stops the loop.
            int retCode = grantResults.length == 0 ? PackageManager.PERMISSION_DENIED : 0;
            for (int i = 0; i < permissions.length; i++) {
                final int grantResult = grantResults[i];

                // Example: results {GRANTED, DENIED} leave retCode at 0 after the first entry and
                // set it to -1 at the second.
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    retCode = grantResult;
                    break;
                }
            }

            // Null when the request did not start from checkLocationPermission or has already been
            // answered.
            if (null != callbackPermission) {
                JSONObject info = new JSONObject();
                info.put("code", retCode);
                callbackPermission.invoke(info);
                callbackPermission = null;
            }
        }
    }

    @Override
    public void destroy() {
        // Only logs; nothing held by the module, including syrerixWifi, is released here.
        Log.e(TAG, "wifi module destroy");
    }

    /**
     * 检查Wi-Fi连接访问权限
     */
    @UniJSMethod(uiThread = true)
    public void checkLocationPermission(UniJSCallback callback) {

        // connectedWifiInfo and startScan create syrerixWifi too if this has not run yet.
        syrerixWifi = new SyrerixWifi(this.mUniSDKInstance.getContext());

        Log.d(TAG, "wifi check location permission");
        final Context context = this.mUniSDKInstance.getContext();
        // The instance context must be an Activity, because both the rationale query and the
        // permission request need one.
        final Activity currentContextActivity = (Activity) this.mUniSDKInstance.getContext();

        // Stays 0 when both permissions are already granted, so the callback below gets code 0 at
        // once.
        int retCode = 0;
        for (String permission : NEEDED_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission)) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(currentContextActivity, permission)) {
                    // 用户此前拒绝过该权限，返回失败
                    retCode = -1;
                } else {
                    // 申请权限，并将回调处理程序存起来，权限申请有结果时触发回调
                    callbackPermission = callback;
                    // The whole array is requested even when only one permission is missing; the
                    // answer comes later, so this returns without invoking the callback.
                    ActivityCompat.requestPermissions(currentContextActivity, NEEDED_PERMISSIONS, REQUEST_CODE);
                    return;
                }
                // 失败时需要中断循环
                break;
            }
        }

        // 这里retCode值不大于0，直接调用回调
        if (null != callback) {
            JSONObject info = new JSONObject();
            info.put("code", retCode);
            callback.invoke(info);
        }
    }

    /**
     * 检查Wi-Fi开关是否已开启
     */
    @UniJSMethod(uiThread = false)
    public boolean isWifiEnable() {
        // Declared with uiThread false and returns its value synchronously to JavaScript.
        return checkWifiEnable();
    }

    /***
     * 获取当前连接wifi信息
     */
    @UniJSMethod(uiThread = true)
    public void connectedWifiInfo(UniJSCallback callback) {
        if (null == syrerixWifi) syrerixWifi = new SyrerixWifi(this.mUniSDKInstance.getContext());
        WifiInfo info = syrerixWifi.getConnectionInfo();
        Log.d(TAG, "wifi connected info: " + info.toString());
        JSONObject data = new JSONObject();
        // Named networks are reported with surrounding double quotes; every quote is removed, so
        // "\"MyNet\"" becomes MyNet.
        if (null != info.getSSID()) {
            final String wifiName = info.getSSID()
                    .replace("\"", "");
            data.put("wifiName", wifiName);
        } else {
            // Placeholder name sent when the SSID is null.
            data.put("wifiName", "<<None>>");
        }
        if (null != callback) {
            callback.invoke(data);
        }
    }

    /**
     * 开始搜索Wi-Fi
     */
    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback callback) {

        // Stored before the scan starts; a second call before results arrive replaces the first
        // callback, which then never fires.
        this.callbackWifiScan = callback;

        // 开启系统Wi-Fi功能
        enableSystemWifiFunction(true);

        if (null == syrerixWifi) syrerixWifi = new SyrerixWifi(this.mUniSDKInstance.getContext());
        syrerixWifi.scanNearby(new SyrerixWifi.ScanWifiCallback() {
            @Override
            public void onReceivedWifiBeanList(List<WifiBean> list) {
                if (null != callbackWifiScan) {
                    JSONObject rsp = new JSONObject();
                    rsp.put("wifiList", list);
                    callbackWifiScan.invoke(rsp);
                    callbackWifiScan = null;
                }
            }
        });
    }

    /**
     * 检查Wi-Fi开关是否已开启
     */
    private boolean checkWifiEnable() {

        final Context context = this.mUniSDKInstance.getContext();

        // The WifiManager is taken from the application context, not the Activity context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();
    }

    /**
     * 检查网络
     */
    private boolean isNetworkConnected(Context context) {
        // Returns false for a null context or no active network; otherwise it reports whether the
        // active network is available.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }

        return false;
    }

    /**
     * 启用系统wifi
     */
    private void enableSystemWifiFunction(final boolean enabled) {

        final Context context = this.mUniSDKInstance.getContext();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Acts only when Wi-Fi is off, so passing false never turns it off; with true it asks the
        // system to switch it on.
        if (!wifiManager.isWifiEnabled()) {
            if (!wifiManager.setWifiEnabled(enabled)) {
                Log.w(TAG, "wifi set system wifi enabled failed " + enabled);
            }
        }
    }
}
