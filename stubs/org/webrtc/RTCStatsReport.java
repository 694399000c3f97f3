/* Stand-in for WebRTC's RTCStatsReport. */
package org.webrtc;

import java.util.Map;

/**
 * Unlike WebRTC's report, this stub has no getTimestampUs.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
