/*
 * Links a WebRTC data channel to NaxProtoParser. Outgoing JSON strings are encoded into binary
 * frames. Incoming frames go to the parser, whose callbacks are forwarded to the owner's Callback.
 * The channel is attached through setDataChannel after construction, and sendJsonMessage needs it
 * set first. A media file is registered by id through createLocalMediaFile, and its reception is
 * then reported as state and ratio or as an error code.
 */
package com.syrerix.webrtc;

import android.util.Log;

import com.syrerix.protocol.NaxProtoParser;
import com.syrerix.protocol.NaxProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.DataChannel;

public class NaxDataChannelDefault implements DataChannel.Observer, NaxProtoParser.Callback {

    public interface Callback {
        void onDataChannelStateChange(DataChannel.State state);

        void onDeviceRspMessage(String message);

        void onReceivingDeviceMediaFile(int state, String ratio);

        void onReceivingDeviceMediaFileError(int code);
    }

    private static final String TAG = "Syrerix";

    private DataChannel dataChannel;

    private final NaxProtoParser protoParser;

    private final Callback callback;

    public NaxDataChannelDefault(Callback callback) {
        protoParser = new NaxProtoParser(this);
        this.callback = callback;
    }

    /**
     * Attaching a new channel disposes the previous one, so this object owns whichever channel it
     * holds.
     */
    public void setDataChannel(DataChannel channel) {
        if (dataChannel != null) {
            dataChannel.dispose();
        }

        dataChannel = channel;
    }

    public void sendJsonMessage(String message) {
        ByteBuffer data = protoParser.encode(message);
        // true marks the buffer as binary rather than UTF-8 text.
        DataChannel.Buffer buffer = new DataChannel.Buffer(data, true);
        dataChannel.send(buffer);
    }

    public boolean createLocalMediaFile(String fileFullPathName, Integer mediaId) {
        // Returns the parser's own result for registering the target file under this media id.
        return protoParser.registerMediaFile(fileFullPathName, mediaId);
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d(TAG, "onBufferedAmountChange " + previousAmount);
    }

    @Override
    public void onStateChange() {
        if (null == dataChannel) {
            Log.w(TAG, "onStateChange DataChannel object null");
            return;
        }

        Log.i(TAG,"onStateChange: " + dataChannel.state());
        if (null != callback) {
            callback.onDataChannelStateChange(dataChannel.state());
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Copies the payload into an array because the parser takes byte[].
        byte[] dst = new byte[data.limit()];
        data.get(dst);
        protoParser.parse(dst);
    }

    @Override
    public void onParserError(int errorCode) {
        // The parser can report a no-error code. It is filtered out so that only real failures
        // reach the owner as media-file errors.
        if (errorCode == NaxProtocol.ERROR_CODE_NO_ERR) {
            return;
        }

        Log.e(TAG, "纳控协议模块解析返回错误码: " + errorCode);
        if (null != callback) {
            callback.onReceivingDeviceMediaFileError(errorCode);
        }
    }

    @Override
    public void onParserDeviceRsp(String message) {
        if (null != callback) {
            callback.onDeviceRspMessage(message);
        }
    }

    @Override
    public void onParserReceivingDeviceMediaFile(Integer mediaId, int state, String ratio) {
        if (null != callback) {
            // The owner's callback takes no id, so only state and ratio are passed on.
            callback.onReceivingDeviceMediaFile(state, ratio);
        }
    }

}
