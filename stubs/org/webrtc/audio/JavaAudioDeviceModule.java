/*
 * Stand-in for WebRTC's JavaAudioDeviceModule (with the playout data tap): no audio hardware. It
 * keeps its settings and mutes, and hands the PCM that the remote device plays out to the playout
 * callback.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode {}

    public enum AudioTrackStartErrorCode {}

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public interface PlayoutDataCallback {
        void onPlayoutData(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final JavaAudioDeviceModule module = new JavaAudioDeviceModule();

        public Builder setSampleRate(int sampleRate) {
            module.sampleRate = sampleRate;
            return this;
        }

        public Builder setAudioFormat(int audioFormat) {
            module.audioFormat = audioFormat;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            return this;
        }

        /**
         * The callback is dropped, so recorded samples never arrive, unlike WebRTC, which passes
         * each recorded buffer to it.
         */
        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            return this;
        }

        public Builder setPlayoutDataCallback(PlayoutDataCallback callback) {
            module.playoutDataCallback = callback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            // Returns the same module on every call, so setter calls made afterwards still change
            // it, whereas WebRTC builds a new module each time.
            return module;
        }
    }

    /**
     * A fixed 48000 Hz default, whereas WebRTC's builder starts from the device's native audio
     * rate.
     */
    private int sampleRate = 48000;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private PlayoutDataCallback playoutDataCallback;
    private boolean speakerMute;
    private boolean microphoneMute;
    private boolean released;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSpeakerMute(boolean mute) {
        // The flag is only stored: nothing is muted and playout still reaches the callback, while
        // WebRTC writes silence to its audio track when the speaker is muted.
        speakerMute = mute;
    }

    public boolean isSpeakerMute() {
        return speakerMute;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    /** Mono PCM that the remote side plays out; the stand-in's way in for RemoteCameraDevice. */
    public void playout(byte[] pcm) {
        PlayoutDataCallback callback = playoutDataCallback;
        if (callback != null && !released) {
            callback.onPlayoutData(new AudioSamples(audioFormat, 1, sampleRate, pcm));
        }
    }
}
