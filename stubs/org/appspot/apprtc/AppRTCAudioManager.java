/*
 * Replacement for AppRTC's AppRTCAudioManager, with Android's AudioManager: start puts audio in
 * communication mode and reports the devices, SPEAKER_PHONE turns the speakerphone on, stop
 * restores what start changed.
 */
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Headsets are checked only when start or setDefaultAudioDevice runs, while AppRTC's manager also
 * listens for plugs and Bluetooth.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        if (running) return;
        running = true;
        this.events = events;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        select(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
    }

    /**
     * Before start the choice is dropped here, while AppRTC keeps it as the default.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        if (running && !audioManager.isWiredHeadsetOn()) select(device);
    }

    public void stop() {
        if (!running) return;
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        events = null;
    }

    private void select(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE,
            audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
        if (events != null) events.onAudioDeviceChanged(device, available);
    }
}
