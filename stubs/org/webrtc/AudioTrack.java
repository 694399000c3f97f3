/* Stand-in for WebRTC's AudioTrack: keeps its volume. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1d;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
