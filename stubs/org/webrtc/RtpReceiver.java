/* Stand-in for WebRTC's RtpReceiver: only passed to PeerConnection.Observer.onAddTrack. */
package org.webrtc;

public class RtpReceiver {
}
