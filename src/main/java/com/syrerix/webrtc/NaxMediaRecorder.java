/*
 * Passes audio and video samples to a native muxer through NaxJni. A running flag marks whether a
 * recording session is active, and samples pushed while it is false are ignored.
 */
package com.syrerix.webrtc;

import com.syrerix.jni.NaxJni;

import org.webrtc.VideoFrame;

public class NaxMediaRecorder {

    private boolean isRunning = false;

    public NaxMediaRecorder() {
        //do nothing
    }

    public void startRecording(String fileFullPathName, int videoFrameRate, int audioSampleRate) {
        // A second start while running is ignored, so the first file and rates stay in effect.
        if (isRunning) {
            return;
        }

        NaxJni.instance().startMux(fileFullPathName, videoFrameRate, audioSampleRate);
        isRunning = true;
    }

    public void stopRecording() {
        // stopMux is called even when no recording is running.
        isRunning = false;
        NaxJni.instance().stopMux();
    }

    public void recordAudioData(byte[] rawData) {
        if (!isRunning) {
            return;
        }

        NaxJni.instance().pushMuxAudioData(rawData);
    }

    public void recordVideoData(VideoFrame videoFrame) {
        if (!isRunning) {
            return;
        }

        NaxJni.instance().pushMuxVideoData(videoFrame);
    }

    public boolean isRunning() {
        return isRunning;
    }

}
