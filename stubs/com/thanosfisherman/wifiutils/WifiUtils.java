/* Replacement for WifiUtils' entry point: remove drops the network that ConnectorUtils set up for an SSID. */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.thanosfisherman.wifiutils.utils.VersionUtil;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

public final class WifiUtils {
    private final Context context;

    private WifiUtils(Context context) {
        this.context = context;
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public void remove(String ssid, RemoveSuccessListener listener) {
        if (VersionUtil.INSTANCE().is29AndAbove()) {
            ConnectivityManager.NetworkCallback request;
            synchronized (ConnectorUtils.REQUESTS) {
                request = ConnectorUtils.REQUESTS.remove(ssid);
            }
            if (request == null) {
                listener.failed(RemoveErrorCode.NO_WIFI_FOUND);
                return;
            }
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(request);
            listener.success();
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            if (ConnectorUtils.quoted(ssid).equals(configuration.SSID) && wifiManager.removeNetwork(configuration.networkId)) {
                wifiManager.saveConfiguration();
                listener.success();
                return;
            }
        }
        listener.failed(RemoveErrorCode.NO_WIFI_FOUND);
    }
}
