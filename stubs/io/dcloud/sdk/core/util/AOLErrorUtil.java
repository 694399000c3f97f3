/* Stand-in for the uni-app ad layer (host program): the messages of its error codes. */
package io.dcloud.sdk.core.util;

public class AOLErrorUtil {
    public static String getErrorMsg(int code) {
        switch (code) {
            case -5008:
                return "ad not loaded";
            case -5014:
                return "activity is null";
            default:
                return "error " + code;
        }
    }
}
