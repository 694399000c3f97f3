/* Stand-in for WebRTC's RTCStatsCollectorCallback. */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
