/* Stand-in for WebRTC's DataChannel: one channel between the app and the remote camera device (RemoteCameraDevice). */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;

        /**
         * The binary flag is dropped here, while WebRTC's Buffer keeps it as a public field.
         */
        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection connection;
    private final String label;
    private final int id;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    long messagesSent, bytesSent, messagesReceived, bytesReceived;

    DataChannel(PeerConnection connection, String label, int id) {
        this.connection = connection;
        this.label = label;
        this.id = id;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /** Sends the buffer's remaining bytes to the device; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        messagesSent++;
        bytesSent += bytes.length;
        connection.sentByApp(this, bytes);
        return true;
    }

    /**
     * Here dispose closes the channel and notifies the observer, while WebRTC's frees the channel,
     * after which its calls throw.
     */
    public void dispose() {
        setState(State.CLOSED);
        observer = null;
    }

    void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    /** Bytes from the device reach the app's observer. */
    void receive(byte[] bytes) {
        if (state != State.OPEN) return;
        messagesReceived++;
        bytesReceived += bytes.length;
        Observer current = observer;
        if (current != null) current.onMessage(new Buffer(ByteBuffer.wrap(bytes), true));
    }
}
