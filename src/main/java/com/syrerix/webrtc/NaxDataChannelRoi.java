package com.syrerix.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.DataChannel;

public class NaxDataChannelRoi implements DataChannel.Observer {

    public interface Callback {
        void onData(int i1, int i2, int i3, int i4, int i5, int i6);
    }

    private static final String TAG = "Syrerix";

    private DataChannel dataChannel;

    private final Callback callback;

    public NaxDataChannelRoi(Callback callback) {
        this.callback = callback;
    }

    public void setDataChannel(DataChannel channel) {
        if (dataChannel != null) {
            dataChannel.dispose();
        }

        dataChannel = channel;
    }

    @Override
    public void onBufferedAmountChange(long l) {
        Log.d(TAG, "Function onBufferedAmountChange." );
    }

    @Override
    public void onStateChange() {
        Log.d(TAG, "Function onStateChange." );
    }

    /**
     * Expects at least 12 bytes: six little-endian 16-bit values. Fewer bytes make getShort throw
     * BufferUnderflowException. Each value is sign-extended to int, so bytes 0x34 0x12 give 4660
     * and 0xFF 0xFF give -1.
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Six little-endian 16-bit values per message
        ByteBuffer byteBuffer = buffer.data;
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short i1 = byteBuffer.getShort();
        short i2 = byteBuffer.getShort();
        short i3 = byteBuffer.getShort();
        short i4 = byteBuffer.getShort();
        short i5 = byteBuffer.getShort();
        short i6 = byteBuffer.getShort();
        callback.onData(i1, i2, i3, i4, i5, i6);
    }

}
