/*
 * Keeps WebRTC peer connections in a map keyed by a device id string, behind a lazily created
 * singleton. setup must run once before createRtcPeerConnection, which builds the ICE
 * configuration, an audio device module, a new PeerConnectionFactory and an audio manager, then
 * creates the connection with a local audio track and a negotiated data channel. Each creation
 * overwrites the shared fields for factory, module, audio manager and audio track, so the mute and
 * volume methods act on whatever the most recent creation left there. Recordings pair a remote
 * video track with an audio sample interceptor in a MediaRecorderImpl, stored in a SparseArray by
 * recorder id.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseArray;

import com.syrerix.webrtc.record.AudioChannel;
import com.syrerix.webrtc.record.AudioSamplesInterceptor;
import com.syrerix.webrtc.record.MediaRecorderImpl;
import com.syrerix.webrtc.record.OutputAudioSamplesInterceptor;
import com.syrerix.webrtc.utils.EglUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback;
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStartErrorCode;
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStateCallback;
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples;
import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackErrorCallback;
import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStartErrorCode;
import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStateCallback;
import org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback;

public class NaxWebRTCWrapper {
    private static final String TAG = "Syrerix";
    /**
     * Passed to the device module builder as its sample rate, together with 16-bit PCM.
     */
    private static final int AUDIO_SAMPLE_RATE = 8000;
    private static final String DATA_CHANNEL_LABEL = "nax-datachannel";
    private static final String VIDEO_TRACK_ID = "nax-video-track";
    private static final String AUDIO_TRACK_ID = "nax-audio-track";
    private static final double VOLUME = 10.0;

    /**
     * Assigned once, inside instance(), on first use.
     */
    private static NaxWebRTCWrapper mInstance;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection.RTCConfiguration rtcConfig;
    private AudioTrack audioTrack;
    private AppRTCAudioManager audioManager;
    private MediaRecorderImpl mediaRecorder;
    /**
     * Null until the first createRtcPeerConnection; the mute setters check for that null and
     * return false.
     */
    JavaAudioDeviceModule audioDeviceModule;
    /**
     * One interceptor shared by every INPUT recording.
     */
    final AudioSamplesInterceptor inputSamplesInterceptor = new AudioSamplesInterceptor();
    /**
     * Built on the first OUTPUT recording from the device module current at that moment, then
     * reused for later OUTPUT recordings.
     */
    private OutputAudioSamplesInterceptor outputSamplesInterceptor;
    /**
     * Keys are the int values of recorderId; a null Integer would throw on unboxing.
     */
    private final SparseArray<MediaRecorderImpl> mediaRecorders = new SparseArray<>();

    /**
     * This callback and the other callbacks below only log; they do not change any state here.
     */
    private final AudioRecordErrorCallback audioRecordErrorCallback = new AudioRecordErrorCallback() {
        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Log.d(TAG, "onWebRtcAudioRecordInitError : " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage) {
            Log.d(TAG, "onWebRtcAudioRecordStartError");

        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Log.d(TAG, "onWebRtcAudioRecordError");

        }
    };

    private final AudioRecordStateCallback audioRecordStateCallback = new AudioRecordStateCallback() {
        @Override
        public void onWebRtcAudioRecordStart() {
            Log.d(TAG, "onWebRtcAudioRecordStart");

        }

        @Override
        public void onWebRtcAudioRecordStop() {
            Log.d(TAG, "onWebRtcAudioRecordStop");

        }
    };

    private final AudioTrackErrorCallback audioTrackErrorCallback = new AudioTrackErrorCallback() {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Log.d(TAG, "onWebRtcAudioTrackInitError");

        }

        @Override
        public void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage) {
            Log.d(TAG, "onWebRtcAudioTrackStartError");

        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Log.d(TAG, "onWebRtcAudioTrackError : " + errorMessage);

        }
    };

    private final AudioTrackStateCallback audioTrackStateCallback = new AudioTrackStateCallback() {
        @Override
        public void onWebRtcAudioTrackStart() {
            Log.d(TAG, "onWebRtcAudioTrackStart");

        }

        @Override
        public void onWebRtcAudioTrackStop() {
            Log.d(TAG, "onWebRtcAudioTrackStop");

        }
    };

    private final SamplesReadyCallback samplesReadyCallback = new SamplesReadyCallback() {
        @Override
        public void onWebRtcAudioRecordSamplesReady(AudioSamples audioSamples) {
            // Logged for each buffer the module hands over while recording.
            Log.d(TAG, "onWebRtcAudioRecordSamplesReady");

        }
    };

    /**
     * Observers keyed by device id; a key is present only after a fully successful
     * createRtcPeerConnection.
     */
    private final Map<String, NaxPeerConnection> peers = new HashMap<>();

    private NaxWebRTCWrapper() {
    }

    /**
     * Double-checked locking: the second null test stops two threads that both passed the first
     * test from building two instances.
     */
    public static NaxWebRTCWrapper instance() {
        if (mInstance == null) {
            synchronized (NaxWebRTCWrapper.class) {
                if (mInstance == null) {
                    mInstance = new NaxWebRTCWrapper();
                }
            }
        }
        return mInstance;
    }


    /**
     * WebRTC requires PeerConnectionFactory.initialize before any factory is built, so this must
     * precede createRtcPeerConnection; the field trial string switches on H.264 High Profile.
     */
    public void setup(Context context) {
        final PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(true)
                        .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
    }

    public void createRtcPeerConnection(Context context, String did, List<NaxIceServer> iceServers, NaxPeerConnection.Callback callback) {
        // A repeat call for the same id returns before anything is built, so the first connection
        // and its callback stay in place.
        if (peers.containsKey(did)) {
            Log.w(TAG, "设备: " + did + " PeerConnection已经存在，无需重复创建");
            return;
        }

        // A null list aborts, but an empty list carries on and yields a configuration with no ICE
        // servers.
        if (iceServers == null) {
            Log.w(TAG, "IceServer列表为null");
            return;
        }

        final List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        for (NaxIceServer server : iceServers) {
            // Entries without a uri are skipped; username and password are set only when present.
            if (server.uri == null) continue;
            final PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.uri);
            if (server.username != null) {
                builder.setUsername(server.username);
            }
            if (server.password != null) {
                builder.setPassword(server.password);
            }
            peerIceServers.add(builder.createIceServer());
        }
        rtcConfig = new PeerConnection.RTCConfiguration(peerIceServers);
        // IPv6 is turned off in three ways (globally, by network count and on Wi-Fi), so
        // candidates gathered are IPv4 only.
        rtcConfig.disableIpv6 = true;
        rtcConfig.maxIPv6Networks = 0;
        rtcConfig.disableIPv6OnWifi = true;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableNetworkMonitor = true;

        // The decoder shares the root EGL context from EglUtils so decoded frames can be used on
        // that context.
        VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(EglUtils.getRootEglBaseContext());
        // A new module is built on every call and replaces the field, so earlier connections lose
        // their handle for mute control here.
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .setSamplesReadyCallback(samplesReadyCallback)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoDecoderFactory(decoderFactory)
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();

        // Playback starts muted; setSpeakerMute(did, false) unmutes it.
        audioDeviceModule.setSpeakerMute(true);

        // Uses the application context; the manager is started with a listener that only logs,
        // then defaults routing to the speakerphone.
        audioManager = AppRTCAudioManager.create(context.getApplicationContext());
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                NaxWebRTCWrapper.this.onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
            }
        });

        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        final NaxPeerConnection obs = new NaxPeerConnection();
        // If creation fails the method returns with the new factory, module and audio manager
        // already stored in fields but no entry added to peers.
        final PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, obs);
        if (peerConnection == null) {
            Log.w(TAG, "创建WebRTC PeerConnection失败");
            return;
        }

        // buildAudioTrack returns false only for a null factory, in which case the connection
        // proceeds without a local audio track.
        boolean ret = buildAudioTrack(peerConnectionFactory);
        if (ret) {
            peerConnection.addTrack(audioTrack);
        }

        // With negotiated set and id 0, no in-band announcement happens, so the far side must
        // create a channel with the same id itself; the returned channel is not kept here.
        peerConnection.createDataChannel(DATA_CHANNEL_LABEL, buildDataChannel());

        // The observer receives its connection and callback before being published in the map.
        obs.setPeerConnection(peerConnection);
        obs.setCallback(callback);
        peers.put(did, obs);
    }


    /**
     * Only drops the map entry and returns the observer; nothing here closes or disposes the
     * connection.
     */
    public NaxPeerConnection removePeer(String did) {
        if (!peers.containsKey(did)) return null;

        return peers.remove(did);
    }

    /**
     * Returns null for an unknown id.
     */
    public NaxPeerConnection getPeer(String did) {
        if (!peers.containsKey(did)) {
            return null;
        }
        return peers.get(did);
    }

    /**
     * The did argument is not used; the module from the latest creation is muted or unmuted.
     */
    public boolean setSpeakerMute(String did, boolean mute) {
        if (audioDeviceModule == null) return false;

        audioDeviceModule.setSpeakerMute(mute);
        return true;
    }

    /**
     * Same as above: did is ignored and the latest module is affected.
     */
    public boolean setMicrophoneMute(String did, boolean mute) {
        if (audioDeviceModule == null) return false;
        audioDeviceModule.setMicrophoneMute(mute);
        return true;
    }

    /**
     * Applies to the local audio track from the latest creation; WebRTC treats this as a gain from
     * 0 to 10.
     */
    public boolean setAudioVolume(double volume){
        if (audioTrack == null) return false;
        audioTrack.setVolume(volume);
        return true;
    }

    /**
     * Does nothing if no connection was ever created.
     */
    public void stopAudioManager() {
        if (audioManager != null) {
            audioManager.stop();
        }
    }

    /**
     * Throws if did has no peer. The loop keeps the last remote video track whose id equals
     * trackId, so a missing match leaves videoTrack null and a null trackId throws. Any
     * audioChannel other than INPUT or OUTPUT gives a null interceptor, for example a video-only
     * recording.
     */
    public void startMediaRecord(String filePath, Integer recorderId, String trackId, String did, AudioChannel audioChannel) throws Exception {
        final NaxPeerConnection obs = NaxWebRTCWrapper.instance().getPeer(did);
        if (obs == null) {
            throw new Exception("No peer connection for device " + did);
        }
        VideoTrack videoTrack = null;
        for (VideoTrack v: obs.getRemoteVideoTracks()) {
            if (trackId.equals(v.id())) {
                videoTrack =  v;
            }
        }
        final AudioSamplesInterceptor audioSamplesInterceptor;
        if (audioChannel == AudioChannel.INPUT) {
            audioSamplesInterceptor = inputSamplesInterceptor;
        } else if (audioChannel == AudioChannel.OUTPUT) {
            if (outputSamplesInterceptor == null) {
                outputSamplesInterceptor = new OutputAudioSamplesInterceptor(audioDeviceModule);
            }
            audioSamplesInterceptor = outputSamplesInterceptor;
        } else {
            audioSamplesInterceptor = null;
        }

        // A reused recorderId stops the earlier recorder, so its file is closed, before the new
        // one takes its map entry.
        stopMediaRecord(recorderId, trackId, did);
        // The field holds the recorder started most recently, while the SparseArray holds every
        // active one.
        mediaRecorder = new MediaRecorderImpl(recorderId, videoTrack, audioSamplesInterceptor);
        mediaRecorder.startRecording(new File(filePath));
        // append accepts any key; after the stop above no entry for this id remains, so this adds
        // a single entry.
        mediaRecorders.append(recorderId, mediaRecorder);
    }

    /**
     * Only recorderId selects the recorder; the peer lookup result is discarded, and an unknown id
     * does nothing.
     */
    public void stopMediaRecord(Integer recorderId, String trackId, String did) {
        NaxWebRTCWrapper.instance().getPeer(did);
        final MediaRecorderImpl rec = mediaRecorders.get(recorderId);
        if (rec != null) {
            rec.stopRecording();
            mediaRecorders.remove(recorderId);
        }
    }

    /**
     * The source is created with empty constraints; the track is stored in the shared field that
     * setAudioVolume later uses.
     */
    private boolean buildAudioTrack(PeerConnectionFactory factory) {
        if(factory == null) return false;
        final AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        return true;
    }

    private DataChannel.Init buildDataChannel() {
        // Ordered delivery; reliability options are left at their defaults.
        final DataChannel.Init dataChannelConfig = new DataChannel.Init();
        dataChannelConfig.ordered = true;
        dataChannelConfig.negotiated = true;
        dataChannelConfig.id = 0;
        return dataChannelConfig;
    }

    /**
     * Returns null both for an absent key and for a key mapped to null, logging the same message
     * in each case.
     */
    private PeerConnection findPeerConnection(String did) {
        if (!peers.containsKey(did)) {
            Log.w(TAG, "Peers map not contains key " + did);
            return null;
        }

        final NaxPeerConnection obs = peers.get(did);
        if (obs == null) {
            Log.w(TAG, "Peers map not contains key " + did);
            return null;
        }

        return obs.getPeerConnection();
    }

    /**
     * Only logs the selected and available devices; routing is left to the audio manager.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

}
