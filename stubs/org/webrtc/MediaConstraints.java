/* Stand-in for WebRTC's MediaConstraints. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** No media engine reads the constraints. */
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }
}
