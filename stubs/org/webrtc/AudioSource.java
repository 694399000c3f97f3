/* Stand-in for WebRTC's AudioSource: the local microphone source, no capture. */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
