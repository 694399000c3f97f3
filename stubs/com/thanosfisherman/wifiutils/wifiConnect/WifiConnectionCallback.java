/* Replacement for WifiUtils' connection callback. */
package com.thanosfisherman.wifiutils.wifiConnect;

public interface WifiConnectionCallback {
    void successfulConnect();

    void errorConnect(ConnectionErrorCode connectionErrorCode);
}
