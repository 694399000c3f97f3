/* Stand-in for WebRTC's IceCandidate: the stand-in gathers none. */
package org.webrtc;

public class IceCandidate {
}
