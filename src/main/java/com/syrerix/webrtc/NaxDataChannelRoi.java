/*
 * Decodes fixed-layout messages of six 16-bit values from a WebRTC data channel and passes them to
 * the owner's Callback. State and buffered-amount events are only logged.
 */
package com.syrerix.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.DataChannel;

public class NaxDataChannelRoi implements DataChannel.Observer {

    public interface Callback {
        void onData(int w, int h, int x1, int y1, int x2, int y2);
    }

    private static final String TAG = "Syrerix";

    private DataChannel dataChannel;

    private final Callback callback;

    public NaxDataChannelRoi(Callback callback) {
        this.callback = callback;
    }

    /**
     * Attaching a new channel disposes the previous one.
     */
    public void setDataChannel(DataChannel channel) {
        if (dataChannel != null) {
            dataChannel.dispose();
        }

        dataChannel = channel;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d(TAG, "Function onBufferedAmountChange." );
    }

    @Override
    public void onStateChange() {
        Log.d(TAG, "Function onStateChange." );
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Six little-endian 16-bit values per message
        ByteBuffer byteBuffer = buffer.data;
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Each getShort advances the position by 2, so the read order fixes the field order, 12
        // bytes in all. A payload shorter than that makes getShort throw BufferUnderflowException.
        // Values are signed: raw bytes FF FF read as -1 and widen to int -1.
        short w = byteBuffer.getShort();
        short h = byteBuffer.getShort();
        short x1 = byteBuffer.getShort();
        short y1 = byteBuffer.getShort();
        short x2 = byteBuffer.getShort();
        short y2 = byteBuffer.getShort();
        // The callback is invoked without a null check, so it must be non-null.
        callback.onData(w, h, x1, y1, x2, y2);
    }

}
