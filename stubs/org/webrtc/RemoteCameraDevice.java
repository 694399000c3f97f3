/*
 * Stand-in for the remote camera device, the WebRTC peer on the other end (a device, not rebuilt).
 * It gives the offer, and when the app applies its answer it connects, opens the "dataChannel"
 * and "auto_roi" channels and answers each JSON message with the same JSON. On call it sends
 * bytes, files, ROI messages, video frames and playout PCM, in the device's 16-byte
 * little-endian framing where it frames at all.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteCameraDevice {
    public static final String VIDEO_TRACK_ID = "cam-video-0";
    public static final String AUDIO_TRACK_ID = "cam-audio-0";
    private static final int HEADER_LENGTH = 16;

    static volatile RemoteCameraDevice active;

    private volatile PeerConnection connection;
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** The new device is the one that the next connections meet. */
    public RemoteCameraDevice() {
        active = this;
    }

    public String offer() {
        return "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1 2\r\na=msid-semantic: WMS cam-stream\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 0\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:dev1\r\na=ice-pwd:devicepassword0000000000\r\n"
            + "a=setup:actpass\r\na=mid:0\r\na=sendrecv\r\na=msid:cam-stream " + AUDIO_TRACK_ID + "\r\na=rtpmap:0 PCMU/8000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:dev1\r\na=ice-pwd:devicepassword0000000000\r\n"
            + "a=setup:actpass\r\na=mid:1\r\na=sendonly\r\na=msid:cam-stream " + VIDEO_TRACK_ID + "\r\na=rtpmap:96 H264/90000\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:dev1\r\n"
            + "a=ice-pwd:devicepassword0000000000\r\na=setup:actpass\r\na=mid:2\r\na=sctp-port:5000\r\n";
    }

    void onAnswer(PeerConnection pc, SessionDescription answer) {
        connection = pc;
        pc.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
        pc.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTING);
        pc.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        pc.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        if (answer.description.contains("m=application")) {
            pc.opened(new DataChannel(pc, "dataChannel", 1));
            pc.opened(new DataChannel(pc, "auto_roi", 3));
        }
    }

    void onClosed(PeerConnection pc) {
        if (connection == pc) connection = null;
    }

    /** A JSON packet (HType 0) on "dataChannel" is answered with the same JSON in one packet. */
    void onAppMessage(DataChannel channel, byte[] bytes) {
        received.add(bytes);
        if (!"dataChannel".equals(channel.label()) || bytes.length < HEADER_LENGTH) return;
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (header.get(0) == 0 && header.getShort(1) == 0) {
            byte[] json = Arrays.copyOfRange(bytes, HEADER_LENGTH, bytes.length);
            channel.receive(packet((short) 0, (byte) 0, 0, json.length, json));
        }
    }

    /** Every message the app sent to the device, in order. */
    public List<byte[]> received() {
        return received;
    }

    public boolean isConnected() {
        return connection != null;
    }

    public static byte[] packet(short hType, byte flag, int mediaId, int frameLen, byte[] payload) {
        return ByteBuffer.allocate(HEADER_LENGTH + payload.length).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) 0).putShort(hType).put(flag).putInt(mediaId).putInt(frameLen).putInt(payload.length)
            .put(payload).array();
    }

    public void send(String label, byte[] bytes) {
        PeerConnection pc = connection;
        if (pc == null) return;
        for (DataChannel channel : pc.dataChannels) {
            if (channel.label().equals(label)) channel.receive(bytes);
        }
    }

    /**
     * Sends content as HType 52 packets of at most packetSize bytes for mediaId: first (0xFA),
     * middles (0xFB), last (0xFC), each giving declaredLength as the whole file's length.
     */
    public void sendFile(int mediaId, byte[] content, int declaredLength, int packetSize) {
        int count = Math.max(2, (content.length + packetSize - 1) / packetSize);
        int chunk = (content.length + count - 1) / count;
        for (int i = 0; i < count; i++) {
            byte flag = i == 0 ? (byte) 0xFA : i == count - 1 ? (byte) 0xFC : (byte) 0xFB;
            int from = Math.min(content.length, i * chunk);
            byte[] part = Arrays.copyOfRange(content, from, Math.min(content.length, from + chunk));
            send("dataChannel", packet((short) 52, flag, mediaId, declaredLength, part));
        }
    }

    /** The ROI message on "auto_roi": six little-endian shorts. */
    public void sendRoi(int w, int h, int x1, int y1, int x2, int y2) {
        ByteBuffer roi = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : new int[]{w, h, x1, y1, x2, y2}) roi.putShort((short) value);
        send("auto_roi", roi.array());
    }

    /** A width x height I420 frame, a luma ramp with fixed chroma, to each remote video track's sinks. */
    public void pushFrame(int width, int height, long timestampNs) {
        PeerConnection pc = connection;
        if (pc == null || pc.getRemoteStream() == null) return;
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) data[y * width + x] = (byte) ((x + y) * 255 / (width + height));
        }
        Arrays.fill(data, width * height, width * height * 5 / 4, (byte) 90);
        Arrays.fill(data, width * height * 5 / 4, data.length, (byte) 200);
        for (VideoTrack track : pc.getRemoteStream().videoTracks) {
            track.deliver(new VideoFrame(new JavaI420Buffer(width, height, data), 0, timestampNs));
        }
    }

    /** Plays 16-bit mono PCM out through the audio device module, 10 ms at a time as WebRTC does. */
    public void pushPcm(byte[] pcm) {
        PeerConnection pc = connection;
        if (pc == null || pc.factory.audioDeviceModule == null) return;
        int chunk = pc.factory.audioDeviceModule.getSampleRate() / 100 * 2;
        for (int from = 0; from < pcm.length; from += chunk) {
            pc.factory.audioDeviceModule.playout(Arrays.copyOfRange(pcm, from, Math.min(pcm.length, from + chunk)));
        }
    }
}
