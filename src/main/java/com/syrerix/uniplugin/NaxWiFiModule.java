/*
 * Exposes Wi-Fi operations to the uni-app JavaScript side: a location-permission check and
 * request, the Wi-Fi on/off state, the current connection, a nearby scan, joining a scanned
 * network and removing a saved one. Results go back through UniJSCallback as fastjson objects,
 * mostly carrying a numeric code (0 success, -1 or -2 failure, 1000 and up for connection errors)
 * and a message. startScan stores the latest scan in scanResults, and connectWifi only joins a
 * network that matches an entry there exactly, so a scan must come first; disconnectWifi empties
 * that list again. The WifiManager and ConnectivityManager are fetched from the instance context
 * on first use and then cached.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.syrerix.wifi.WifiBean;
import com.thanosfisherman.wifiutils.ConnectorUtils;
import com.thanosfisherman.wifiutils.WeakHandler;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.WifiConnectionCallback;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.ArrayList;
import java.util.List;

public class NaxWiFiModule extends UniDestroyableModule {
    private final static String TAG = "jsLog";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";

    /** wifi 名*/
    private static final String KEY_WIFI_NAME = "wifiName";
    /**
     * Key read from the args of disconnectWifi; connectWifi instead maps its args onto WifiBean
     * fields.
     */
    private static final String KEY_WIFI_SSID = "ssid";

    private static final String KEY_FREQ = "freq";

    static {
        // Runs once when the class loads, before any fastjson parse in this module; the flag is a
        // static in fastjson's TypeUtils, so it applies to every fastjson use in the process.
        TypeUtils.compatibleWithFieldName = true;
    }

    // 需要的权限
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Compared in onRequestPermissionsResult; a result carrying any other request code is ignored
     * there, and callbackPermission stays pending.
     */
    private static final int REQUEST_CODE = 1; // 请求码，用于判断回调

    /**
     * Both managers start null and are filled lazily by getWiFiManager and getConnectivityManager.
     */
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * A single pending slot: a second checkLocationPermission that also has to ask the user
     * replaces the first callback, so only the latest caller gets an answer.
     */
    private UniJSCallback callbackPermission;

    // 附近的WiFi集合
    private List<ScanResult> scanResults;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_CODE != requestCode) return;
        // 是否授予成功
        // An interrupted request comes back with no results and counts as denied.
        int code = grantResults.length == 0 ? -1 : 0;
        for (int i = 0; i < permissions.length; i++) {
            // One denial among the two location permissions makes the whole result -1.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                code = -1;
                break;
            }
        }

        // Answers the caller stored by checkLocationPermission, then clears the slot so a later
        // result cannot reach it again; code 0 means every returned permission was granted, -1
        // otherwise.
        if (callbackPermission != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_CODE, code);
            callbackPermission.invoke(data);
            callbackPermission = null;
        }
    }

    /**
     * Only logs; no receiver or callback is released here.
     */
    @Override
    public void destroy() {
        UniLogUtils.w(TAG, "native-WiFi模块销毁");
    }

    /**
     * Answers 0 at once when both location permissions are granted and -1 when the system would
     * show a rationale for a missing one; otherwise it asks the user and the answer comes later
     * from onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = true)
    public void checkLocationPermission(UniJSCallback callback) {
        UniLogUtils.d(TAG, "native-WiFi check location permission");

        int code = 0;
        Context context = mUniSDKInstance.getContext();
        // The instance context is cast to Activity because ActivityCompat's rationale and request
        // calls take an Activity.
        Activity activity = (Activity) context;

        for (String permission : NEEDED_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission)) {
                // 如果没有授予该权限，就去提示用户请求
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 用户此前拒绝过，直接返回拒绝结果
                    code = -1;
                    break;
                }

                // The request always covers both permissions, even if only one is missing, and the
                // method returns without invoking callback; the callback is parked for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, REQUEST_CODE);
                callbackPermission = callback;
                return;
            }
        }

        // 返回检查结果
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_CODE, code);
            callback.invoke(data);
        }
    }

    /**
     * wifi 是否开启
     * @return 结果
     */
    @UniJSMethod(uiThread = false)
    public boolean isWiFiEnable() {
        // Returns its value straight to the JavaScript caller instead of through a callback.
        return getWiFiManager().isWifiEnabled();
    }

    /**
     * 获取当前连接wifi信息
     * @param callback 返回结果
     */
    @UniJSMethod(uiThread = false)
    public void connectedWifiInfo(UniJSCallback callback) {
        // The connection info is read fresh on each call and is not cached like scanResults.
        WifiInfo info = getWiFiManager().getConnectionInfo();
        UniLogUtils.d(TAG, "native-WiFi connect info: " + info.toString());

        JSONObject data = new JSONObject();
        // WifiInfo reports the frequency in MHz, for example 2437 for a 2.4 GHz channel or 5180
        // for a 5 GHz one.
        data.put(KEY_FREQ, info.getFrequency());

        if (info.getSSID() != null) {
            // Android wraps a UTF-8 SSID in double quotes, so "\"Home\"" becomes Home; every quote
            // character inside the name is removed as well.
            data.put(KEY_WIFI_NAME, info.getSSID().replace("\"", ""));
        } else {
            // Placeholder so the JavaScript side always finds a wifiName key, even when the system
            // gives no SSID.
            data.put(KEY_WIFI_NAME, "<<None>>");
        }

        if (callback != null) {
            callback.invoke(data);
        }
    }

    /**
     * 搜索附近wifi
     * @param jsCallback 返回结果
     */
    @UniJSMethod(uiThread = false)
    public void startScan(final UniJSCallback jsCallback) {
        UniLogUtils.d(TAG, "native-开始搜索附近WiFi");

        // One receiver per startScan call; it answers jsCallback once and then unregisters itself,
        // so repeated scans do not pile up receivers.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UniLogUtils.d(TAG, "native-接收器返回搜索消息");

                // EXTRA_RESULTS_UPDATED is false when the system did not refresh the results; the
                // else branch still answers, with whatever list the system kept from an earlier
                // scan.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    UniLogUtils.d(TAG, "native-搜索附近WiFi，有更新");
                    // Overwrites the shared list that findScanResult searches when connectWifi
                    // runs next.
                    scanResults = getWiFiScanResult();
                    // WifiBean.listOf turns the ScanResult list into beans, and fastjson turns
                    // those into the JSONArray handed to JavaScript.
                    JSONArray array = (JSONArray) JSON.toJSON(sortScanResult(scanResults));

                    if (jsCallback != null) {
                        jsCallback.invoke(array);
                    }
                } else {
                    UniLogUtils.d(TAG, "native-搜索附近WiFi，不成功");
                    scanResults = getWiFiScanResult();
                    JSONArray array = (JSONArray) JSON.toJSON(sortScanResult(scanResults));
                    if (jsCallback != null) {
                        jsCallback.invoke(array);
                    }
                }

                // 及时取消接收
                getInstanceContext().unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan is called so that a results broadcast arriving quickly is
        // not missed.
        getInstanceContext().registerReceiver(broadcastReceiver, intentFilter);

        // startScan returns false when the system refuses to scan, for example because of scan
        // throttling, in which case no broadcast follows.
        boolean success = getWiFiManager().startScan();
        if (!success) {
            UniLogUtils.d(TAG, "native-搜索附近WiFi，调用失败");
            // Answered here, so the receiver is not left to answer again.
            getInstanceContext().unregisterReceiver(broadcastReceiver);
            scanResults = getWiFiScanResult();
            JSONArray array = (JSONArray) JSON.toJSON(sortScanResult(scanResults));
            if (jsCallback != null) {
                jsCallback.invoke(array);
            }
        }
    }

    /**
     * 连接wifi
     * @param args 参数
     * @param jsCallback 返回
     */
    @UniJSMethod(uiThread = false)
    public void connectWifi(JSONObject args, final UniJSCallback jsCallback) {
        UniLogUtils.d(TAG, "native-开始连接WiFi");

        // Error codes used below: -1 for bad args, an empty SSID or a network missing from the
        // last scan, -2 for missing fine location permission, 0 for success and 1000 plus the
        // error ordinal for connection failures.
        if (args == null) {
            if (jsCallback != null) {
                JSONObject data = new JSONObject();
                data.put(KEY_CODE, -1);
                data.put(KEY_MSG, "params invalid");
                jsCallback.invoke(data);
            }
            return;
        }

        // Round-trips the args through a JSON string so fastjson fills WifiBean's SSID, BSSID,
        // level, capabilities, frequency, password and timeout from the JavaScript object.
        WifiBean bean = JSON.parseObject(args.toJSONString(), WifiBean.class);

        if (TextUtils.isEmpty(bean.SSID)) {
            if (jsCallback != null) {
                JSONObject data = new JSONObject();
                data.put(KEY_CODE, -1);
                data.put(KEY_MSG, "SSID empty");
                jsCallback.invoke(data);
            }
            return;
        }

        // A missing password is passed on as an empty string rather than null.
        String password = bean.password == null ? "" : bean.password;

        long duration = bean.timeout == null ? 0L : bean.timeout;
        // 只连接上次扫描结果中完全匹配的WiFi
        ScanResult scanResult = findScanResult(bean);
        // Null both when no scan has run yet and when the bean matches no entry of the last scan.
        if (scanResult == null) {
            if (jsCallback != null) {
                JSONObject data = new JSONObject();
                data.put(KEY_CODE, -1);
                data.put(KEY_MSG, "WiFi not in scan results");
                jsCallback.invoke(data);
            }
            return;
        }

        // A new handler per call, passed to ConnectorUtils with the scan result and password.
        WeakHandler handler = new WeakHandler();
        // Checked again here because the permission can be revoked after the scan.
        if (ActivityCompat.checkSelfPermission(getInstanceContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            ConnectorUtils.connectToWifi(getInstanceContext(), getWiFiManager(), getConnectivityManager(),
                    handler, scanResult, password,
                    new WifiConnectionCallback()
                    {
                        @Override
                        public void successfulConnect() {
                            JSONObject data = new JSONObject();
                            data.put(KEY_CODE, 0);
                            data.put(KEY_MSG, "");
                            if (jsCallback != null) {
                                jsCallback.invoke(data);
                            }
                        }

                        @Override
                        public void errorConnect(ConnectionErrorCode error) {
                            JSONObject data = new JSONObject();
                            // Codes start at 1000 so they never collide with the -1, -2 and 0 used
                            // above; an error with ordinal 2 gives 1002, and the number follows
                            // the order of ConnectionErrorCode's constants.
                            data.put(KEY_CODE, 1000 + error.ordinal());
                            data.put(KEY_MSG, error.toString());
                            if (jsCallback != null) {
                                jsCallback.invoke(data);
                            }
                        }
                    }, false, bean.SSID);
        } else {
            JSONObject data = new JSONObject();
            data.put(KEY_CODE, -2);
            data.put(KEY_MSG, "没有定位权限");
            if (jsCallback != null) {
                jsCallback.invoke(data);
            }
        }
    }

    /**
     * 断开wifi
     * @param args 参数
     * @param jsCallback 返回
     */
    @UniJSMethod(uiThread = false)
    public void disconnectWifi(JSONObject args, final UniJSCallback jsCallback) {

        // The args must carry a "ssid" key; a missing key and null args give the same -1 answer.
        if (args==null || !args.containsKey(KEY_WIFI_SSID)) {
            if (jsCallback != null) {
                JSONObject data = new JSONObject();
                data.put(KEY_CODE, -1);
                data.put(KEY_MSG, "params invalid");
                jsCallback.invoke(data);
            }
            return;
        }

        String ssid = args.getString(KEY_WIFI_SSID);

        if (TextUtils.isEmpty(ssid)) {
            if (jsCallback != null) {
                JSONObject data = new JSONObject();
                data.put(KEY_CODE, -1);
                data.put(KEY_MSG, "SSID empty");
                jsCallback.invoke(data);
            }
            return;
        }

        // Removes the network with that SSID from the saved configurations through WifiUtils, and
        // the listener reports the outcome asynchronously.
        WifiUtils.withContext(getInstanceContext()).remove(ssid, new RemoveSuccessListener() {
            @Override
            public void success() {
                // Cleared on both outcomes, so connectWifi answers "WiFi not in scan results"
                // until the next startScan fills the list again.
                if (scanResults != null) {
                    scanResults.clear();
                }

                if (jsCallback != null) {
                    JSONObject data = new JSONObject();
                    data.put(KEY_CODE, 0);
                    data.put(KEY_MSG, "");
                    jsCallback.invoke(data);
                }
            }

            @Override
            public void failed(RemoveErrorCode errorCode) {
                if (scanResults != null) {
                    scanResults.clear();
                }

                if (jsCallback != null) {
                    JSONObject data = new JSONObject();
                    data.put(KEY_CODE, -1);
                    data.put(KEY_MSG, "WiFi disconnect failed:" + errorCode);
                    jsCallback.invoke(data);
                }
            }
        });
    }

    /**
     * The instance context. It throws when the instance has no context yet.
     */
    private Context getInstanceContext() {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            throw new RuntimeException("please init first");
        } else {
            return context;
        }
    }

    /**
     * wifi 管理
     * @return 管理
     */
    private WifiManager getWiFiManager() {
        // The first call needs the instance context, and getInstanceContext throws if there is
        // none.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getInstanceContext().getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    /**
     * wifi 链接状态管理
     * @return 管理
     */
    private ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getInstanceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    /**
     * 获取扫描结果，无定位权限时返回空列表
     * @return 结果
     */
    private List<ScanResult> getWiFiScanResult() {
        // Starts as an empty list so a caller without fine location permission gets no results
        // rather than null.
        List<ScanResult> result = new ArrayList<>();

        // 是否有定位权限
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //无定位权限
            return result;
        } else {
            // Replaces the empty list with the system's list from the last scan.
            result = getWiFiManager().getScanResults();
            return result;
        }
    }

    /**
     * Linear search returning the first entry where all five fields match the bean; level is
     * compared exactly, so a bean carrying -55 dBm will not match an entry the system now reports
     * at -56.
     */
    private ScanResult findScanResult(WifiBean bean) {
        if (scanResults == null) {
            return null;
        }

        for (ScanResult item: scanResults) {
            if (item.SSID.equals(bean.SSID)
                    && item.BSSID.equals(bean.BSSID)
                    && item.level == bean.level
                    && item.capabilities.equals(bean.capabilities)
                    &&item.frequency == bean.frequency) {
                return item;
            }
        }

        return null;
    }

    /**
     * 将ScanResult转换为可序列化的WifiBean列表
     */
    private List<WifiBean> sortScanResult(List<ScanResult> results) {
        // Despite the name, the method only converts the list; any ordering comes from
        // WifiBean.listOf.
        return WifiBean.listOf(results);
    }

    /**
     * Keeps, in their order, the results whose SSID is non-empty, so hidden networks are dropped;
     * several results sharing one SSID are all kept.
     */
    private List<ScanResult> noSameName(List<ScanResult> result) {
        List<ScanResult> arr = new ArrayList<>();
        for (ScanResult sr : result) {
            boolean keep = true;

            if (TextUtils.isEmpty(sr.SSID)) {
                keep = false;
            }

            if (keep) {
                arr.add(sr);
            }
        }

        return arr;
    }

    /**
     * True as soon as one result has a non-empty SSID equal to name; an empty list gives false.
     */
    private boolean containName(List<ScanResult> scanResults, String name) {
        boolean found = false;
        for (ScanResult sr : scanResults) {
            if (!TextUtils.isEmpty(sr.SSID) && sr.SSID.equals(name)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * 获得信号等级
     * @param level 信号强度(dBm)
     * @return 等级
     */
    private int getSignalLevel(int level) {
        // Buckets by absolute dBm, so lower numbers mean stronger signals: -45 gives 1, -60 gives
        // 2, -80 gives 3 and -95 gives 4; a positive value is bucketed by its absolute value.
        if (Math.abs(level) < 50) {
            return 1;
        } else if (Math.abs(level) < 75) {
            return 2;
        } else if (Math.abs(level) < 90) {
            return 3;
        } else {
            return 4;
        }
    }
}
