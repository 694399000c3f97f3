package com.syrerix.wifi;

/**
 * Public fields let fastjson both read args into this class and write scan results out of it.
 * password and timeout are only filled from connectWifi args.
 */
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
}
