/* Stand-in for the uni-app ad layer (host program): only its privacy settings type. */
package io.dcloud.sdk.core;

public class DCloudAOLManager {
    public static class PrivacyConfig {
    }
}
