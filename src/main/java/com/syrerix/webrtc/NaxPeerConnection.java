/*
 * Wraps a WebRTC PeerConnection by acting as its SDP, connection and data-channel observer,
 * forwarding the events that matter to one registered Callback and only logging the rest. Binary
 * data-channel messages are copied into a byte array and passed to NaxProtoParser. Its results
 * come back through the onParser methods and are relayed as device responses or media-file
 * progress. Outgoing JSON takes the opposite path: the same parser encodes it and it is sent as
 * binary. The parser is set up when the connection reaches CONNECTED and uninstalled on
 * DISCONNECTED. The data channel is known only after WebRTC reports one through onDataChannel.
 */
package com.syrerix.webrtc;

import android.util.Log;

import com.syrerix.protocol.NaxProtoParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class NaxPeerConnection implements SdpObserver, PeerConnection.Observer, DataChannel.Observer, NaxProtoParser.Callback {
    private final static String TAG = "Syrerix";

    /**
     * Created in the constructor with this object as its callback, so parse results arrive through
     * the onParser methods.
     */
    private final NaxProtoParser naxProtoParser;
    /**
     * Supplied from outside through setPeerConnection; this class only stores and returns it.
     */
    private PeerConnection peerConnection;
    private List<VideoTrack> remoteVideoTracks;
    /**
     * Null until onDataChannel runs; sendJsonMessage returns false before then.
     */
    private DataChannel dataChannel;
    /**
     * Every forward checks for null, so events that arrive before setCallback are dropped.
     */
    private Callback callback;

    public NaxPeerConnection() {
        this.naxProtoParser = new NaxProtoParser(this);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {

        // Only CONNECTED and DISCONNECTED touch the parser; any other state changes nothing in it.
        if (PeerConnection.PeerConnectionState.CONNECTED == newState) {
            this.naxProtoParser.setup();
        } else if (PeerConnection.PeerConnectionState.DISCONNECTED == newState) {
            this.naxProtoParser.uninstall();
        }

        // Forwarded for every state, including the two handled above.
        if (null != callback) {
            callback.onConnectionChange(this, newState);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.i(TAG, "onSignalingChange " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i(TAG, "onIceConnectionChange " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receivingState) {
        Log.i(TAG, "onIceConnectionReceivingChange " + receivingState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (null != callback)
            callback.onIceGatheringChange(this, iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // A local candidate reaches the peer in the local description; it is not a remote
        // candidate of this connection.
        Log.i(TAG, "onIceCandidate " + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.i(TAG, "onIceCandidatesRemoved " + Arrays.toString(iceCandidates));
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.i(TAG, "onAddStream接收到远端流 " + mediaStream);

        // Keeps a reference to this stream's video track list; a later stream replaces it.
        remoteVideoTracks = mediaStream.videoTracks;

        // Only track ids go to the callback; the tracks themselves are reached through
        // getRemoteVideoTracks.
        List<String> idList = new ArrayList<>();
        for (int i = 0; i < remoteVideoTracks.size(); i += 1) {
            idList.add(remoteVideoTracks.get(i).id());
        }

        if (null != callback) {
            callback.onMediaStreamVideoTrackAdded(this, idList);
        }

        // 调整音量
        List<AudioTrack> audioTrackList = mediaStream.audioTracks;
        if (null != audioTrackList && audioTrackList.size() > 0) {
            // Only the first audio track gets the volume value.
            AudioTrack audioTrack = audioTrackList.get(0);
            if (null != audioTrack) {
                audioTrack.setVolume(10d);
            }
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.i(TAG, "onRemoveStream " + mediaStream);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        Log.i(TAG, "onAddTrack " + rtpReceiver + " " + Arrays.toString(mediaStreams));
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.i(TAG, "onDataChannel: " + dataChannel.state());

        // The observer is registered so that onStateChange and onMessage reach this object; a
        // later channel replaces this one in the field.
        dataChannel.registerObserver(this);
        this.dataChannel = dataChannel;
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.w(TAG, "需要重新协商");
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // The created description is not applied here; what to do with it is left to the callback.
        if (null != callback) {
            callback.onSdpCreateSuccess(this, sessionDescription);
        }
    }

    @Override
    public void onCreateFailure(String errorMsg) {
        // Create failures are only logged, while set failures are forwarded to the callback.
        Log.w(TAG, "onSdpCreateFailure msg: " + errorMsg);
    }

    @Override
    public void onSetSuccess() {
        if (null != callback) {
            callback.onSdpSetSuccess(this);
        }
    }

    @Override
    public void onSetFailure(String errorMsg) {
        if (null != callback) {
            callback.onSdpSetFailure(this, errorMsg);
        }
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.i(TAG, "onBufferedAmountChange " + previousAmount);
    }

    @Override
    public void onStateChange() {
        // State changes that arrive before onDataChannel has stored a channel are logged and
        // ignored.
        if (null == dataChannel) {
            Log.w(TAG, "onStateChange DataChannel object null");
            return;
        }
        Log.i(TAG, "onStateChange: " + dataChannel.state());
        if (null != callback) {
            callback.onDataChannelStateChange(this, dataChannel.state());
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer byteBuffer = buffer.data;

        // 设置小端
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The array is sized by limit(), and get() fills it from the buffer's current position;
        // the parser then works on this copy.
        byte[] bytes = new byte[byteBuffer.limit()];
        byteBuffer.get(bytes);

        this.naxProtoParser.parse(bytes);
    }

    @Override
    public void onParserError(int retCode) {
        // 0 is the parser's success code and needs no handling.
        if (0 == retCode) {
            // 正常情况，无需处理
            return;
        }
        // 异常情况，打印错误
        Log.e(TAG, "纳控协议模块解析返回错误码: " + retCode);
    }

    @Override
    public void onParserDeviceRsp(String json) {
        if (null != callback) {
            callback.onDeviceRspMessage(this, json);
        }
    }

    @Override
    public void onParserReceivingDeviceMediaFile(Integer mediaFileId, int percent, String fileName) {
        // 通知回调
        if (null != callback) {
            // The media file id is not forwarded; the callback gets only the percent and the file
            // name.
            callback.onReceivingDeviceMediaFile(this, percent, fileName);
        }
    }

    public List<VideoTrack> getRemoteVideoTracks() {
        return remoteVideoTracks;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    /**
     * 通过数据通道发送文本消息
     *
     * @param json json字符串
     */
    public boolean sendJsonMessage(String json) {
        if (null == dataChannel) {
            return false;
        }
        // Json字符串转换为纳控协议格式，并补充协议报文头信息
        ByteBuffer byteBuffer = this.naxProtoParser.encode(json);
        // true marks the buffer as binary, which matches the encoded protocol frame.
        DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, true);
        // 发送
        dataChannel.send(buffer);
        // Returns true whenever a data channel exists, whatever send reports.
        return true;
    }

    /**
     * 保存设备媒体文件做为手机端存储
     *
     * @param phoneFile  手机存储文件名
     * @param fileFromId 设备媒体文件ID
     */
    public boolean setStoreMediaFileInfo(String phoneFile, Integer fileFromId) {
        // Returns the parser's result unchanged.
        return this.naxProtoParser.registerMediaFile(phoneFile, fileFromId);
    }

    // 回调结构
    public interface Callback {
        void onSdpCreateSuccess(NaxPeerConnection object, SessionDescription sessionDescription);

        void onSdpSetSuccess(NaxPeerConnection object);

        void onSdpSetFailure(NaxPeerConnection object, String msg);

        void onIceGatheringChange(NaxPeerConnection object, PeerConnection.IceGatheringState state);

        void onConnectionChange(NaxPeerConnection object, PeerConnection.PeerConnectionState state);

        void onDataChannelStateChange(NaxPeerConnection object, DataChannel.State state);

        void onDeviceRspMessage(NaxPeerConnection object, String json);

        void onMediaStreamVideoTrackAdded(NaxPeerConnection object, List<String> videoTrackids);

        void onReceivingDeviceMediaFile(NaxPeerConnection object, int percent, String phoneFile);
    }
}
