/*
 * Stand-in for WebRTC's PeerConnection: no network. It keeps the offer and the answer, builds the
 * remote stream from the offer's a=msid lines, answers from the offer, counts what the data
 * channels carry, and lets the active RemoteCameraDevice play the remote side.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnection {
    public enum IceTransportsType { ALL }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER }

    public enum IceConnectionState { CHECKING, CONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum PeerConnectionState { CONNECTING, CONNECTED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(uri), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int maxIPv6Networks = 5;
        public boolean disableIPv6OnWifi;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    final PeerConnectionFactory factory;
    final RTCConfiguration configuration;
    final Observer observer;
    final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription remoteDescription;
    private SessionDescription localDescription;
    private MediaStream remoteStream;
    private boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    public RTCConfiguration getConfiguration() {
        return configuration;
    }

    public List<MediaStreamTrack> getLocalTracks() {
        return localTracks;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String sdp = description.description;
        // Only an offer with an m= section passes here, while WebRTC parses the whole description
        // and also accepts answers.
        if (description.type != SessionDescription.Type.OFFER || sdp == null || !sdp.startsWith("v=0") || !sdp.contains("\nm=")) {
            sdpObserver.onSetFailure("Failed to set remote offer sdp: not a session description offer");
            return;
        }
        remoteDescription = description;
        observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        remoteStream = remoteStreamOf(sdp);
        // This stub fires onAddStream and never onAddTrack, while WebRTC under Unified Plan
        // reports remote media through onAddTrack.
        if (remoteStream != null) observer.onAddStream(remoteStream);
        sdpObserver.onSetSuccess();
    }

    /** The tracks of the offer's a=msid lines, video or audio by the m= section they stand in. */
    private static MediaStream remoteStreamOf(String sdp) {
        MediaStream stream = null;
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).trim().split(" ");
                if (ids.length < 2) continue;
                if (stream == null) stream = new MediaStream(ids[0]);
                if ("video".equals(kind)) stream.videoTracks.add(new VideoTrack(ids[1]));
                if ("audio".equals(kind)) stream.audioTracks.add(new AudioTrack(ids[1]));
            }
        }
        return stream;
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("CreateAnswer called without remote offer");
            return;
        }
        // The answer is the offer's text rewritten, so no fresh description with random ICE
        // credentials is built as in WebRTC; here the credentials come from hashCode and repeat
        // for this connection.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answerTo(remoteDescription.description)));
    }

    /**
     * The offer's sections, answered: own origin and ICE credentials, active DTLS role, the
     * directions turned round, the device's own msid and ssrc lines left out, and the local audio
     * track announced in the audio section.
     */
    private String answerTo(String offer) {
        StringBuilder answer = new StringBuilder();
        String kind = "";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            }
            if (line.startsWith("o=")) {
                line = "o=- " + Math.abs(hashCode()) + " 2 IN IP4 127.0.0.1";
            } else if (line.startsWith("a=ice-ufrag:")) {
                line = "a=ice-ufrag:" + Integer.toHexString(hashCode());
            } else if (line.startsWith("a=ice-pwd:")) {
                line = "a=ice-pwd:" + Integer.toHexString(hashCode()) + "answer" + Integer.toHexString(~hashCode());
            } else if (line.equals("a=setup:actpass") || line.equals("a=setup:passive")) {
                line = "a=setup:active";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=sendrecv") && "audio".equals(kind)) {
                line = localTracks.isEmpty() ? "a=recvonly" : "a=sendrecv\r\na=msid:nax-local " + localTracks.get(0).id();
            } else if (line.equals("a=sendrecv")) {
                line = "a=recvonly";
            } else if (line.startsWith("a=msid:") || line.startsWith("a=ssrc")) {
                continue;
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        // Gathering ends at once with no onIceCandidate call, and every callback runs on the
        // caller's thread rather than on a WebRTC signaling thread.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        RemoteCameraDevice device = RemoteCameraDevice.active;
        if (description.type == SessionDescription.Type.ANSWER && device != null) {
            device.onAnswer(this, description);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    MediaStream getRemoteStream() {
        return remoteStream;
    }

    /**
     * Returns nothing here, where WebRTC's addTrack returns the RtpSender.
     */
    public void addTrack(MediaStreamTrack track) {
        localTracks.add(track);
    }

    /** One entry per data channel with what it carried each way, and one for the connection. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only the connection and its data channels are reported, while WebRTC's report also holds
        // transport, candidate and RTP entries; timestamps here are microseconds from
        // System.nanoTime, whose origin is arbitrary.
        long now = System.nanoTime() / 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> pc = new LinkedHashMap<>();
        pc.put("dataChannelsOpened", dataChannels.size());
        stats.put("P", new RTCStats(now, "peer-connection", "P", pc));
        for (DataChannel channel : dataChannels) {
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("label", channel.label());
            members.put("state", channel.state().name().toLowerCase());
            members.put("messagesSent", channel.messagesSent);
            members.put("bytesSent", channel.bytesSent);
            members.put("messagesReceived", channel.messagesReceived);
            members.put("bytesReceived", channel.bytesReceived);
            String id = "D" + channel.id();
            stats.put(id, new RTCStats(now, "data-channel", id, members));
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void dispose() {
        disposed = true;
        for (DataChannel channel : dataChannels) {
            channel.dispose();
        }
        // The tracks this side sent go with their senders.
        for (MediaStreamTrack track : localTracks) {
            track.dispose();
        }
        RemoteCameraDevice device = RemoteCameraDevice.active;
        if (device != null) device.onClosed(this);
    }

    void opened(DataChannel channel) {
        dataChannels.add(channel);
        observer.onDataChannel(channel);
        channel.setState(DataChannel.State.OPEN);
    }

    void sentByApp(DataChannel channel, byte[] bytes) {
        RemoteCameraDevice device = RemoteCameraDevice.active;
        if (device != null) device.onAppMessage(channel, bytes);
    }
}
