/*
 * Turns a list of Wi-Fi scan results into WifiBeans, one per result and in the same order, copying
 * name, access point, security, signal and frequency; the conversion leaves password and timeout
 * null.
 */
package com.syrerix.wifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class WifiBean {
    public String wifiName;
    public String SSID;
    public String BSSID;
    public String capabilities;
    public int level;
    public int frequency;

    // 密码
    public String password;
    // 超时时间
    public Long timeout;

    /**
     * 将ScanResult转换为可序列化的WifiBean列表
     */
    public static List<WifiBean> listOf(List<ScanResult> results) {
        List<WifiBean> arr = new ArrayList<>();
        for (ScanResult result : results) {
            WifiBean bean = new WifiBean();

            // wifiName and SSID both start as the scan result's SSID.
            bean.wifiName = result.SSID;
            bean.SSID = result.SSID;
            bean.BSSID = result.BSSID;
            bean.capabilities = result.capabilities;
            bean.level = result.level;
            bean.frequency = result.frequency;
            arr.add(bean);
        }

        return arr;
    }
}
