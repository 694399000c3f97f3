/*
 * Answers a remote WebRTC offer with one peer connection that sends the local microphone as an
 * audio track and receives remote media plus two data channels picked out by label. Setup, SDP
 * steps and teardown are posted to one static single-thread executor, so initialize,
 * createPeerConnection, setRemoteDescription, createAnswer and close run in the order they are
 * called. WebRTC callbacks arrive on library threads. They are forwarded to the single
 * PeerConnectionEvents listener, or fanned out to named listener maps for playout audio,
 * control-channel events and ROI data. Decoded playout PCM is regrouped into fixed-size chunks
 * before listeners see it.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.appspot.apprtc.AppRTCAudioManager;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The singleton is its own SDP observer and connection observer: instance() is passed to
 * setRemoteDescription and createAnswer, and this is passed to createPeerConnection. It also
 * receives the callbacks of both data channel wrappers.
 */
public class PeerConnectionClient implements SdpObserver, PeerConnection.Observer,
    NaxDataChannelDefault.Callback,
    NaxDataChannelRoi.Callback
{
    private static final String TAG = "Syrerix";

    /**
     * Only one listener is kept, the one most recently given to createPeerConnection. Every
     * forwarding call checks it for null, so events before createPeerConnection are dropped.
     */
    public interface PeerConnectionEvents {
        // 创建Sdp字符串成功
        void onSdpCreateSuccess(PeerConnectionClient pc, SessionDescription sessionDescription);
        // 设置Sdp字符串成功
        void onSdpSetSuccess(PeerConnectionClient pc);
        // 设置Sdp字符串失败
        void onSdpSetFailure(PeerConnectionClient pc, String msg);
        // 连接状态改变
        void onConnectionChange(PeerConnectionClient pc, PeerConnection.PeerConnectionState newState);
        // IceGathering状态改变
        void onIceGatheringChange(PeerConnectionClient pc, PeerConnection.IceGatheringState newState);
        // PeerConnection媒体流中添加了视频轨道
        void onMediaStreamVideoTrackAdded(PeerConnectionClient pc, List<String> videoTrackIdList);
    }

    /**
     * Each call carries one regrouped chunk of channelCount * AUDIO_FRAME_RECORD_SIZE bytes,
     * together with the format, channel count and rate of the buffer that completed it.
     */
    public interface INaxRtcPlayoutData {
        void onPlayoutData(int audioFormat, int channelCount, int sampleRate, byte[] data);
    }

    /**
     * Fed by defaultDataChannel through the callbacks near the end of this class, and delivered to
     * every registered control listener.
     */
    public interface INaxRtcCtrlDataChannel {
        void onStateChange(DataChannel.State state);
        void onMessage(String msg);
        void onReceivingMediaFileInfo(int state, String ratio);
        void onReceivingMediaError(int iError);
    }

    /**
     * Fed by roiDataChannel's onData; the six values are passed through unchanged to every ROI
     * listener.
     */
    public interface INaxRtcRoiDataChannel {
        void onRoiData(int w, int h, int x1, int y1, int x2, int y2);
    }

    private static final String VIDEO_TRACK_ID = "nax-video-track";
    private static final String AUDIO_TRACK_ID = "nax-audio-track";
    /**
     * onDataChannel compares incoming channel labels against these two constants; a channel with
     * any other label gets no wrapper and no observer.
     */
    private static final String DATA_CHANNEL_LABEL_DEFAULT = "dataChannel";
    private static final String DATA_CHANNEL_LABEL_ROI = "auto_roi";

    // 音频录制参数
    private static final int AUDIO_FRAME_RECORD_NUM = 1024; // 采样帧数
    private static final int AUDIO_SAMPLE_RATE = 8000;  // 采样率
    /**
     * 1024 frames at 2 bytes each gives 2048 bytes per channel, so a mono chunk holds 128 ms of
     * audio at 8000 Hz (1024 / 8000).
     */
    private static final int AUDIO_FRAME_RECORD_SIZE = AUDIO_FRAME_RECORD_NUM * 2; // N个帧，每个帧2byte

    /**
     * Applied in onAddStream to every non-null remote audio track; it does not affect the local
     * outgoing track.
     */
    private static final double VOLUME = 10d;

    private static final boolean USE_HARDWARE_DECODE = false;

    /**
     * Lazily created by instance() with a check inside the class lock, so concurrent first calls
     * still build one object.
     */
    private static PeerConnectionClient mInstance;
    private PeerConnectionClient() {
        playoutDataCache.order(ByteOrder.LITTLE_ENDIAN);
    }
    public static PeerConnectionClient instance() {
        if (null == mInstance) {
            synchronized (PeerConnectionClient.class) {
                if (null == mInstance) {
                    mInstance = new PeerConnectionClient();
                }
            }
        }
        return mInstance;
    }

    /**
     * Static and single-threaded, so queued tasks never overlap. A createPeerConnection posted
     * after close runs only once closeInternal has finished disposing the previous connection.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds 4096 bytes, twice a mono chunk. Playout bytes accumulate here until a full chunk is
     * available, and the remainder is kept for the next call. Only onPlayoutData touches it after
     * construction.
     */
    private final ByteBuffer playoutDataCache = ByteBuffer.allocate(AUDIO_FRAME_RECORD_NUM * 4);
    // Listeners are added and removed on the callers' threads while the audio and data channel
    // threads go through them.
    private final Map<String, INaxRtcPlayoutData> playoutDataCallbacks = new ConcurrentHashMap<>();
    private final Map<String, INaxRtcCtrlDataChannel> ctrlDataChannelCallbacks = new ConcurrentHashMap<>();
    private final Map<String, INaxRtcRoiDataChannel> roiDataChannelCallbacks = new ConcurrentHashMap<>();

    /**
     * Written on the executor in createPeerConnectionInternal and cleared in closeInternal, but
     * also read on caller threads by the getters, setAudioIOStatus, setAudioVolume and
     * getStatistics.
     */
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private JavaAudioDeviceModule adm;
    private MediaStream remoteMediaStream;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private AppRTCAudioManager audioManager;

    /**
     * Queued on the same executor as createPeerConnection, so calling it first guarantees the
     * library is initialized before the factory is built.
     */
    public void initialize(Context context) {
        executor.execute(() -> {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions());
        });
    }

    /**
     * The listener is stored at once on the caller's thread, while the connection itself is built
     * later on the executor.
     */
    public void createPeerConnection(Context context, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents events) {
        this.events = events;
        executor.execute(() -> createPeerConnectionInternal(context, iceServers));
    }

    public void close() {
        executor.execute(this::closeInternal);
    }

    /**
     * The text is always wrapped as an OFFER, so this client only takes the answering role. The
     * outcome arrives at onSetSuccess or onSetFailure, which forward it to the listener.
     */
    public void setRemoteDescription(String sdp) {
        executor.execute(()->{
            if (null == peerConnection) {
                Log.e(TAG, "null == peerConnection");
                return;
            }
            Log.e("dc", "Remote SDP:\n" + sdp);
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            peerConnection.setRemoteDescription(instance(), sessionDescription);
        });
    }

    /**
     * The answer needs the remote offer to be set first; both run on the same executor, so calling
     * this after onSdpSetSuccess is enough. The answer comes back through onCreateSuccess, and
     * nothing in this class applies it as the local description.
     */
    public void createAnswer() {
        executor.execute(()->{
            if (null == peerConnection) {
                Log.e(TAG, "null == peerConnection");
                return;
            }
            MediaConstraints constraints = new MediaConstraints();
            peerConnection.createAnswer(instance(), constraints);
        });
    }

    // 按id获取远端流中的视频轨道
    public VideoTrack getRemoteVideoTrack(String videoTrackId) {
        // Runs on the caller's thread against the stream saved by onAddStream. It returns null
        // before any stream has arrived or when no track id matches, and the id must be non-null
        // because equals is called on it.
        if (null == remoteMediaStream) return  null;

        List<VideoTrack> videoTrackList = remoteMediaStream.videoTracks;
        for (VideoTrack track : videoTrackList) {
            if (videoTrackId.equals(track.id())) return track;
        }

        return null;
    }

    /**
     * Same lookup as getRemoteVideoTrack, over the remote stream's audio tracks.
     */
    public AudioTrack getRemoteAudioTrack(String audioTrackId) {
        if (null == remoteMediaStream) return  null;

        List<AudioTrack> audioTrackList = remoteMediaStream.audioTracks;
        for (AudioTrack track : audioTrackList) {
            if (audioTrackId.equals(track.id())) return track;
        }

        return null;
    }

    // 音频收发的功能需要分别控制
    public void setAudioIOStatus(boolean recordEnable, boolean playoutEnable) {
        // A no-op until the executor has built the module, and again after close. Creation mutes
        // the speaker, so remote audio stays silent until this is called with playoutEnable true.
        if (null == adm) return;
        adm.setSpeakerMute(!playoutEnable);
        adm.setMicrophoneMute(!recordEnable);
    }

    /**
     * Sets the volume of the local outgoing track, not the remote one. Returns false until
     * buildAudioTrack has run, and again once close has disposed the track.
     */
    public boolean setAudioVolume(double volume) {
        if (null == audioTrack) return false;
        audioTrack.setVolume(volume);
        return true;
    }

    /**
     * A second call while a manager exists returns early. The application context is used so the
     * manager does not hold the caller's context.
     */
    public void startAudioManager(Context context) {

        if (null != audioManager) return;

        audioManager = AppRTCAudioManager.create(context.getApplicationContext());
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
            }
        });

        // 默认使用扬声器(还可以设置为听筒或蓝牙设备)
        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }

    /**
     * Clearing the field lets a later startAudioManager create and start a fresh manager.
     */
    public void stopAudioManager() {
        if (null != audioManager) {
            audioManager.stop();
            audioManager = null;
        }
    }

    /**
     * The wrapper gets its channel only when onDataChannel sees the "dataChannel" label, and
     * closeInternal detaches it.
     */
    public void sendJsonMessage(String msg) {
        defaultDataChannel.sendJsonMessage(msg);
    }

    public boolean setStoreMediaFileInfo(String mediaFileName, Integer mediaId) {
        return defaultDataChannel.createLocalMediaFile(mediaFileName, mediaId);
    }

    /**
     * Returns false when no connection exists or the callback is null. Otherwise the stats arrive
     * later, asynchronously, on the callback.
     */
    public boolean getStatistics(RTCStatsCollectorCallback callback) {
        if (null != peerConnection && null != callback) {
            peerConnection.getStats(callback);
            return true;
        }
        return false;
    }

    /**
     * Registering under an existing name replaces the earlier listener. ConcurrentHashMap rejects
     * a null name or callback with a NullPointerException.
     */
    public void addPlayoutDataCallback(String name, INaxRtcPlayoutData callback) {
        playoutDataCallbacks.remove(name);
        playoutDataCallbacks.put(name, callback);
    }

    /**
     * Removing a name that was never added does nothing.
     */
    public void removePlayoutDataCallback(String name) {
        if (!playoutDataCallbacks.containsKey(name)) return;
        playoutDataCallbacks.remove(name);
    }

    /**
     * Same replace-by-name rule as the playout listeners, for control-channel events.
     */
    public void addCtrlDataCallback(String name, INaxRtcCtrlDataChannel callback) {
        ctrlDataChannelCallbacks.remove(name);
        ctrlDataChannelCallbacks.put(name, callback);
    }

    public void removeCtrlDataCallback(String name) {
        if (!ctrlDataChannelCallbacks.containsKey(name)) return;
        ctrlDataChannelCallbacks.remove(name);
    }

    /**
     * Same replace-by-name rule, for ROI listeners.
     */
    public void addRoiDataCallback(String name, INaxRtcRoiDataChannel callback) {
        roiDataChannelCallbacks.remove(name);
        roiDataChannelCallbacks.put(name, callback);
    }

    public void removeRoiDataCallback(String name) {
        if (!roiDataChannelCallbacks.containsKey(name)) return;
        roiDataChannelCallbacks.remove(name);
    }

    /**
     * Runs only on the executor. The configuration keeps IPv6 out of candidate gathering and uses
     * Unified Plan. The audio module must exist before the factory because the factory takes it.
     * If createPeerConnection returns null, the factory and module stay alive until closeInternal
     * releases them.
     */
    private void createPeerConnectionInternal(Context context, List<PeerConnection.IceServer> iceServers) {
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        configuration.maxIPv6Networks = 0;
        configuration.disableIPv6OnWifi = true;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        PeerConnectionFactory.Options peerConnectionFactoryOptions = new PeerConnectionFactory.Options();
        peerConnectionFactoryOptions.disableNetworkMonitor = true;

        // 确保共享的EglBase已创建
        EglBaseHelper.getSharedEglBase().getEglBaseContext();

        // Remote video is decoded in software; no video encoder factory is supplied to the
        // builder.
        SoftwareVideoDecoderFactory videoDecodeFactory = new SoftwareVideoDecoderFactory();

        // 设置音频输入输出的采样率和格式
        adm = JavaAudioDeviceModule.builder(context)
            .setSampleRate(AUDIO_SAMPLE_RATE)
            .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioRecordStateCallback(audioRecordStateCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioTrackStateCallback(audioTrackStateCallback)
            .setSamplesReadyCallback(samplesReadyCallback)
            .setPlayoutDataCallback(playoutDataCallback)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule();

        // 创建Factory时使用软件视频解码器
        factory = PeerConnectionFactory.builder()
            .setOptions(peerConnectionFactoryOptions)
            .setVideoDecoderFactory(videoDecodeFactory)
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory();

        // Playout starts muted while the microphone stays live; setAudioIOStatus is the only
        // method here that unmutes the speaker.
        adm.setSpeakerMute(true);

        peerConnection = factory.createPeerConnection(configuration, this);
        if (null == peerConnection) {
            Log.w(TAG, "创建WebRTC PeerConnection失败");
            return;
        }

        // The local track is added with no stream ids; buildAudioTrack fails only for a null
        // factory, which cannot occur at this point.
        if (buildAudioTrack(factory)) {
            peerConnection.addTrack(audioTrack);
        }
    }

    /**
     * Teardown order matters. The wrappers drop their channels first, then the connection is
     * disposed before the audio source, factory and audio module that it depends on. The shared
     * EGL base is released last.
     */
    private void closeInternal() {
        Log.d(TAG, "Closing peer connection.");

        // Detaching the wrappers before dispose keeps them from holding channels that the
        // connection is about to free.
        defaultDataChannel.setDataChannel(null);
        roiDataChannel.setDataChannel(null);

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // The connection's dispose has disposed the local track it sent.
        audioTrack = null;
        Log.d(TAG, "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        Log.d(TAG, "Closing peer connection factory.");
        if (factory != null) {
            factory.dispose();
            factory = null;
        }

        // Released after the factory has been disposed, since the factory was built around this
        // module.
        if (null != adm) {
            adm.release();
            adm = null;
        }

        EglBaseHelper.releaseSharedEglBase();

        Log.d(TAG, "Closing peer connection done.");
    }

    /**
     * The legacy "goog" constraints turn on echo cancellation, gain control, high-pass filtering,
     * typing detection and noise suppression for the microphone. The created source and track are
     * kept in fields so that setAudioVolume can reach the track and closeInternal can dispose the
     * source.
     */
    private boolean buildAudioTrack(PeerConnectionFactory factory) {
        if (null == factory) return false;

        MediaConstraints audioConstraints = new MediaConstraints();

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));

        audioSource = factory.createAudioSource(audioConstraints);
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        return true;
    }

    private DataChannel.Init buildDataChannel() {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        init.negotiated = true;
        init.id = 0;
        return init;
    }

    // 音频管理器的回调
    private void onAudioManagerDevicesChanged(AppRTCAudioManager.AudioDevice device, Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        // Only logs the change; the audio manager's own device choice, speakerphone by default, is
        // left as it is.
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", selected: " + device);
    }

    /** PeerConnection.Observer **/

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // Called on a WebRTC thread, not the executor, so listeners must not assume any particular
        // thread.
        if(events != null){
            events.onConnectionChange(this, newState);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.i(TAG, "onSignalingChange " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.i(TAG, "onIceConnectionChange " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.i(TAG, "onIceConnectionReceivingChange " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        // The listener learns here when gathering completes, which is the point at which the
        // answer's SDP holds the local candidates.
        if(events != null){
            events.onIceGatheringChange(this, newState);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // A local candidate reaches the device in the answer's SDP, which is sent once gathering
        // completes; it is not a remote candidate of this connection.
        Log.i(TAG, "onIceCandidate " + candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.i(TAG, "onIceCandidatesRemoved " + Arrays.toString(candidates));
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Track ids are reported to the listener before the stream is saved. A getRemoteVideoTrack
        // call made from inside onMediaStreamVideoTrackAdded still sees the previous stream, or
        // null on the first one.
        if(null == mediaStream) {
            Log.w(TAG, "mediaStream is null");
            return;
        }
        Log.i(TAG, "onAddStream接收到远端流:id=" + mediaStream.getId());

        List<String> videoTrackIdList = new ArrayList<>();
        List<VideoTrack> tempVideoTrackList = mediaStream.videoTracks;
        for (VideoTrack track: tempVideoTrackList) {
            videoTrackIdList.add(track.id());
        }

        if (events != null) {
            events.onMediaStreamVideoTrackAdded(this, videoTrackIdList);
        }

        // 设置音量
        List<AudioTrack> tempAudioTrackList = mediaStream.audioTracks;
        // Every remote audio track is set to VOLUME before the stream is stored; tracks added to
        // the stream later are not touched.
        for (AudioTrack track: tempAudioTrackList) {
            if (null == track) continue;
            track.setVolume(VOLUME);
        }

        // 保存起来方便其他地方获取track
        remoteMediaStream = mediaStream;
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.i(TAG, "onRemoveStream " + mediaStream);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.i(TAG, "onAddTrack " + receiver + " " + Arrays.toString(mediaStreams));
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // These are channels opened by the remote side. Each wrapper receives its channel before
        // it is registered as observer, so it already holds the channel when the first state or
        // message callback arrives.
        DataChannel.State state = dataChannel.state();
        String label = dataChannel.label();
        int id = dataChannel.id();
        Log.i(TAG, "onDataChannel: " + state);
        Log.i(TAG, "label: " + label + "\t id:" + id);

        if (DATA_CHANNEL_LABEL_DEFAULT.equals(label)) {
            defaultDataChannel.setDataChannel(dataChannel);
            dataChannel.registerObserver(defaultDataChannel);
        } else if (DATA_CHANNEL_LABEL_ROI.equals(label)) {
            roiDataChannel.setDataChannel(dataChannel);
            dataChannel.registerObserver(roiDataChannel);
        }
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.w(TAG, "需要重新协商");
    }

    /** SdpObserver **/

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only createAnswer asks for a description in this class, so the description passed on
        // here is the answer.
        if(null != events) {
            events.onSdpCreateSuccess(this, sessionDescription);
        }
    }

    @Override
    public void onCreateFailure(String msg) {
        // Creation failures are only logged; no PeerConnectionEvents method reports them.
        Log.w(TAG,"onSdpCreateFailure msg: " + msg);
    }

    @Override
    public void onSetSuccess() {
        // Fired after setRemoteDescription succeeds, which is the cue for the listener to call
        // createAnswer.
        if(null != events) {
            events.onSdpSetSuccess(this);
        }
    }

    @Override
    public void onSetFailure(String msg) {
        if(null != events) {
            events.onSdpSetFailure(this, msg);
        }
    }

    /** AudioRecord and AudioTrack Callback **/

    private final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
        // The audio record and playback error and state callbacks below only log; none of them
        // reaches a listener or changes the connection.
        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Log.d(TAG, "onWebRtcAudioRecordInitError : " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
            Log.d(TAG,"onWebRtcAudioRecordStartError");
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Log.d(TAG,"onWebRtcAudioRecordError");
        }
    };
    private final JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
        @Override
        public void onWebRtcAudioRecordStart() {
            Log.d(TAG,"onWebRtcAudioRecordStart");
        }

        @Override
        public void onWebRtcAudioRecordStop() {
            Log.d(TAG,"onWebRtcAudioRecordStop");
        }
    };
    private final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Log.d(TAG,"onWebRtcAudioTrackInitError");
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String errorMessage) {
            Log.d(TAG,"onWebRtcAudioTrackStartError");
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Log.d(TAG,"onWebRtcAudioTrackError : " + errorMessage);
        }
    };
    private final JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
        @Override
        public void onWebRtcAudioTrackStart() {
            Log.d(TAG,"onWebRtcAudioTrackStart");
        }

        @Override
        public void onWebRtcAudioTrackStop() {
            Log.d(TAG,"onWebRtcAudioTrackStop");
        }
    };
    private final JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback = new JavaAudioDeviceModule.SamplesReadyCallback() {
        // Logs every recorded buffer at debug level; the samples themselves are not forwarded
        // anywhere.
        @Override
        public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
            Log.d(TAG,
                String.format(Locale.getDefault(), "发送音频数据到远程设备: format=%d, ch=%d, sampleRate=%d, dataSize=%d",
                    audioSamples.getAudioFormat(),
                    audioSamples.getChannelCount(),
                    audioSamples.getSampleRate(),
                    audioSamples.getData().length
                )
            );
        }
    };
    /**
     * Runs on the audio playout thread for every decoded buffer. For example, with one channel and
     * 160-byte buffers, twelve calls leave 1920 bytes and return early. The thirteenth reaches
     * 2080 bytes, takes one 2048-byte chunk and keeps 32 bytes. At most one chunk is taken per
     * call.
     */
    private final JavaAudioDeviceModule.PlayoutDataCallback playoutDataCallback = new JavaAudioDeviceModule.PlayoutDataCallback() {
        @Override
        // 播放数据
        public void onPlayoutData(JavaAudioDeviceModule.AudioSamples audioSamples) {
            // Appends the new bytes after whatever is left over from earlier calls.
            playoutDataCache.put(audioSamples.getData());
            int dataLen = audioSamples.getChannelCount() * AUDIO_FRAME_RECORD_SIZE;
            // The chunk size follows the channel count of the current buffer, so a stereo buffer
            // needs 4096 bytes.
            if (dataLen > playoutDataCache.position()) return;

            byte[] data = new byte[dataLen];
            ((Buffer) playoutDataCache).flip();
            playoutDataCache.get(data);
            // Compact moves the unread bytes to the front and places the position after them,
            // ready for the next put.
            playoutDataCache.compact();

            // 回调给各个需要播放数据的地方
            for (INaxRtcPlayoutData callback : playoutDataCallbacks.values()) {
                // Every listener receives the same array instance, on the playout thread, one
                // after another.
                callback.onPlayoutData(
                    audioSamples.getAudioFormat(),
                    audioSamples.getChannelCount(),
                    audioSamples.getSampleRate(),
                    data
                );
            }
        }
    };

    /** DataChannel Callback **/

    private final NaxDataChannelDefault defaultDataChannel = new NaxDataChannelDefault(this);
    /**
     * Both wrappers are created once with the singleton and reused across connections; only the
     * channel they hold is swapped by onDataChannel and closeInternal.
     */
    private final NaxDataChannelRoi roiDataChannel = new NaxDataChannelRoi(this);

    @Override
    public void onDataChannelStateChange(DataChannel.State newState) {
        // Each state change is fanned out to every control listener currently registered;
        // iterating a ConcurrentHashMap tolerates listeners being added or removed meanwhile.
        for (INaxRtcCtrlDataChannel callback : ctrlDataChannelCallbacks.values()) {
            callback.onStateChange(newState);
        }
    }

    @Override
    public void onDeviceRspMessage(String msg) {
        for (INaxRtcCtrlDataChannel callback : ctrlDataChannelCallbacks.values()) {
            callback.onMessage(msg);
        }
    }

    @Override
    public void onReceivingDeviceMediaFile(int state, String ratio) {
        for (INaxRtcCtrlDataChannel callback : ctrlDataChannelCallbacks.values()) {
            callback.onReceivingMediaFileInfo(state, ratio);
        }
    }

    @Override
    public void onReceivingDeviceMediaFileError(int iError) {
        for (INaxRtcCtrlDataChannel callback : ctrlDataChannelCallbacks.values()) {
            callback.onReceivingMediaError(iError);
        }
    }

    @Override
    public void onData(int w, int h, int x1, int y1, int x2, int y2) {
        // ROI coordinates go to every registered ROI listener, in the map's iteration order.
        for (INaxRtcRoiDataChannel callback : roiDataChannelCallbacks.values()) {
            callback.onRoiData(w, h, x1, y1, x2, y2);
        }
    }

    /**
     * Read on the caller's thread. It is null until the executor has built the connection, after
     * close, and when creation failed.
     */
    public PeerConnection getPeerConnection() {
        return peerConnection;
    }
}
