/* Replacement for WifiUtils' remove error codes: the one this replacement reports. */
package com.thanosfisherman.wifiutils.wifiRemove;

public enum RemoveErrorCode {
    NO_WIFI_FOUND
}
