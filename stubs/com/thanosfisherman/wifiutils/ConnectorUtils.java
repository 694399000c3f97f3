/*
 * Replacement for WifiUtils' ConnectorUtils, with Android's own APIs: from API 29 a
 * ConnectivityManager network request for the SSID/BSSID, below it a WifiManager network
 * configuration.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;

import com.thanosfisherman.wifiutils.utils.VersionUtil;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.WifiConnectionCallback;

import java.util.HashMap;
import java.util.Map;

public final class ConnectorUtils {
    /** The network requests made from API 29 on, by SSID, for WifiUtils.remove. */
    static final Map<String, ConnectivityManager.NetworkCallback> REQUESTS = new HashMap<>();

    private ConnectorUtils() {
    }

    public static boolean connectToWifi(Context context, WifiManager wifiManager, ConnectivityManager connectivityManager,
                                        WeakHandler handler, ScanResult scanResult, String password,
                                        WifiConnectionCallback callback, boolean patternMatch, String ssid) {
        if (VersionUtil.INSTANCE().is29AndAbove()) {
            return requestNetwork(connectivityManager, handler, scanResult, password, callback);
        }
        return configureNetwork(wifiManager, handler, scanResult, password, callback);
    }

    static boolean needsPassword(String capabilities) {
        return capabilities != null && (capabilities.contains("PSK") || capabilities.contains("SAE") || capabilities.contains("WPA"));
    }

    static String quoted(String text) {
        return "\"" + text + "\"";
    }

    private static boolean requestNetwork(ConnectivityManager connectivityManager, WeakHandler handler, ScanResult scanResult,
                                          String password, WifiConnectionCallback callback) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(scanResult.SSID);
        if (!TextUtils.isEmpty(scanResult.BSSID)) {
            specifier.setBssid(MacAddress.fromString(scanResult.BSSID));
        }
        if (needsPassword(scanResult.capabilities)) {
            if (scanResult.capabilities.contains("SAE")) {
                specifier.setWpa3Passphrase(password);
            } else {
                specifier.setWpa2Passphrase(password);
            }
        }
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier.build())
            .build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(callback::successfulConnect);
            }

            @Override
            public void onUnavailable() {
                synchronized (REQUESTS) {
                    REQUESTS.values().remove(this);
                }
                handler.post(() -> callback.errorConnect(ConnectionErrorCode.COULD_NOT_CONNECT));
            }
        };
        synchronized (REQUESTS) {
            ConnectivityManager.NetworkCallback previous = REQUESTS.put(scanResult.SSID, networkCallback);
            if (previous != null) connectivityManager.unregisterNetworkCallback(previous);
        }
        connectivityManager.requestNetwork(request, networkCallback);
        return true;
    }

    private static boolean configureNetwork(WifiManager wifiManager, WeakHandler handler, ScanResult scanResult,
                                            String password, WifiConnectionCallback callback) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = quoted(scanResult.SSID);
        configuration.BSSID = scanResult.BSSID;
        if (needsPassword(scanResult.capabilities)) {
            configuration.preSharedKey = quoted(password);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(configuration);
        boolean connected = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        if (connected) {
            handler.post(callback::successfulConnect);
        } else {
            handler.post(() -> callback.errorConnect(ConnectionErrorCode.COULD_NOT_CONNECT));
        }
        return connected;
    }
}
