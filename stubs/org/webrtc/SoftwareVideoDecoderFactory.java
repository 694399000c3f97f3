/* Stand-in for WebRTC's software video decoder factory: the stand-in connection hands frames on undecoded. */
package org.webrtc;

public class SoftwareVideoDecoderFactory {
}
