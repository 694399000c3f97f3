/* Replacement for WifiUtils' connection error codes: the one this replacement reports. */
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    COULD_NOT_CONNECT
}
