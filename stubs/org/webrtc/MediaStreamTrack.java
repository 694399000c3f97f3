/* Stand-in for WebRTC's MediaStreamTrack. */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** A disposed track may no longer be used. */
    void dispose() {
        disposed = true;
    }

    void checkTrackExists() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
