/* Stand-in for WebRTC's VideoSink. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
