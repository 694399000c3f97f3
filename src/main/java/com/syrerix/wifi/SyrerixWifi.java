package com.syrerix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi for SyrerixWifiModule: the connection info, and a scan whose results are
 * handed once to the callback as WifiBeans.
 */
public class SyrerixWifi {

    public interface ScanWifiCallback {
        void onReceivedWifiBeanList(List<WifiBean> list);
    }

    private final Context context;
    private final WifiManager wifiManager;

    public SyrerixWifi(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Starts a scan. The results go to the callback when the system reports them, and the receiver
     * is then unregistered.
     */
    public void scanNearby(ScanWifiCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyrerixWifi.this.context.unregisterReceiver(this);
                callback.onReceivedWifiBeanList(WifiBean.listOf(wifiManager.getScanResults()));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }
}
