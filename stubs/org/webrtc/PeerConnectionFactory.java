/* Stand-in for WebRTC's PeerConnectionFactory: no media engine, connections are played by PeerConnection and RemoteCameraDevice. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static int initializations;
    final JavaAudioDeviceModule audioDeviceModule;
    private boolean disposed;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static synchronized void initialize(InitializationOptions options) {
        initializations++;
    }

    public static synchronized int getInitializationCount() {
        return initializations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (getInitializationCount() == 0 || disposed) throw new IllegalStateException("PeerConnectionFactory not initialized or disposed");
        return new PeerConnection(this, configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored, so the track is not tied to any audio input.
        return new AudioTrack(id);
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public void dispose() {
        // Only sets the flag, with no native resources freed, though createPeerConnection still
        // refuses afterwards.
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(SoftwareVideoDecoderFactory factory) {
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /**
         * Unlike WebRTC, which throws IllegalStateException here when initialize was never called,
         * this stub builds the factory anyway and leaves that check to createPeerConnection.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }
}
