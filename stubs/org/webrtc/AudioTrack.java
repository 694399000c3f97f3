/* Stand-in for WebRTC's AudioTrack: no playout, so the volume is not kept. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        checkTrackExists();
    }
}
