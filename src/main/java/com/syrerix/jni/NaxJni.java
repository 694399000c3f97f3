/*
 * Bridges to the native "nax-jni" library to record an MP4 file. startMux opens a muxer,
 * pushMuxAudioData and pushMuxVideoData feed it PCM bytes and WebRTC frames, and stopMux closes it
 * and saves a JPEG of the first frame next to the file. The single shared instance keeps the path
 * from startMux for stopMux, so calls go start, push, stop. startRemux hands a file and a callback
 * to native code on its own.
 */
package com.syrerix.jni;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class NaxJni {

    private static final String TAG = "Syrerix";

    /**
     * Built lazily by instance() under a lock on the class, so one object serves every caller.
     */
    private static NaxJni mInstance;

    static {
        // Runs once when the class is first used; every native method below needs it, and a
        // missing library fails class initialization.
        System.loadLibrary("nax-jni");
    }

    public static NaxJni instance(){
        if ( mInstance == null ) {
            synchronized ( NaxJni.class) {
                if ( mInstance == null ) {
                    mInstance = new NaxJni();
                }
            }
        }
        return mInstance;
    }

    /**
     * Set by startMux and read by stopMux; a second startMux before stopMux replaces it, so only
     * the newer file gets a cover.
     */
    private String outputFileName;

    private NaxRemuxCallback remuxCallback;

    private NaxJni() {}

    public void startMux(String fileName, int videoBitrate, int videoFps) {
        this.outputFileName = fileName;
        nativeOpenMuxer(fileName, videoBitrate, videoFps);
    }

    public void stopMux() {
        nativeCloseMuxer();
        // Runs after the native close so the retriever reads a finished file.
        retrieveMp4Cover(outputFileName);
    }

    public void pushMuxAudioData(byte[] data) {
        nativePushMuxPcmData(data, 0, data.length);
    }

    public void pushMuxVideoData(VideoFrame videoFrame) {
        // retain adds a reference to the frame's buffer; the release of frameBuffer below gives it
        // back once toI420 has produced its own buffer, so the caller's references end as they
        // started.
        videoFrame.retain();
        VideoFrame.Buffer frameBuffer = videoFrame.getBuffer();
        VideoFrame.I420Buffer i420Buffer = frameBuffer.toI420();
        frameBuffer.release();
        // The frame buffer is already released here, so returning early leaves no reference held.
        if (i420Buffer == null) {
            return;
        }
        int w = i420Buffer.getWidth();
        int h = i420Buffer.getHeight();
        ByteBuffer yBuffer = i420Buffer.getDataY();
        ByteBuffer uBuffer = i420Buffer.getDataU();
        ByteBuffer vBuffer = i420Buffer.getDataV();
        // One luma byte per pixel plus two quarter-size chroma planes. Example: 640x480 gives
        // 307200 + 153600 = 460800 bytes, with U at 307200 and V at 384000.
        int size = w * h + w * h / 2;
        byte[] fullBytes = new byte[size];
        // Native code receives Y at offset 0, U at w*h and V at w*h*5/4, packed without row
        // padding. Each plane is read row by row at its stride, which may be wider than the row.
        copyPlane(yBuffer, i420Buffer.getStrideY(), w, h, fullBytes, 0);
        copyPlane(uBuffer, i420Buffer.getStrideU(), w / 2, h / 2, fullBytes, w * h);
        copyPlane(vBuffer, i420Buffer.getStrideV(), w / 2, h / 2, fullBytes, w * h + w * h / 4);
        // The planes are already copied into fullBytes, so the I420 buffer is no longer needed.
        i420Buffer.release();
        nativePushMuxI420Data(fullBytes, 0, size, w, h);
    }

    private static void copyPlane(ByteBuffer plane, int stride, int width, int height, byte[] out, int offset) {
        for (int row = 0; row < height; row++) {
            // Moves the plane buffer's position to the row start, then copies only width bytes,
            // skipping stride padding.
            plane.position(row * stride);
            plane.get(out, offset + row * width, width);
        }
    }

    /** The native remux runs before this returns and reports to callback when it ends. */
    public void startRemux(String path, NaxRemuxCallback callback) {
        remuxCallback = callback;
        nativeStartRemux(path, remuxCallback);
    }

    /**
     * 首先检查路径是否真实。
     *
     * 然后，本方法选择该路径下的第一帧作为封面。如果封面已经存在，则覆盖它。
     */
    private void retrieveMp4Cover(String coverPath) {
        File mp4File = new File(coverPath);
        if (!mp4File.exists()) {
            Log.w(TAG, "Muxer 目标mp4文件不存在");
            return;
        }
        // Example: /sdcard/rec/a.mp4 gives cover name a.jpg in directory /sdcard/rec. The path
        // needs a '/' and a later '.', or substring throws.
        String coverFileName = coverPath.substring(coverPath.lastIndexOf("/") + 1, coverPath.lastIndexOf(".")) + ".jpg";
        String coverFilePath = coverPath.substring(0, coverPath.lastIndexOf("/"));
        File dir = new File(coverFilePath);
        if (!dir.exists()) {
            Log.w(TAG, "Muxer 封面存放路径不存在");
            return;
        }
        // 获取封面
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(coverPath);
            // Asks for the frame at or near time 0 microseconds; a read failure only logs and
            // leaves bitmap null.
            bitmap = mmr.getFrameAtTime(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "Muxer 读取mp4文件失败: " + e.getLocalizedMessage());
        }
        try {
            // Released whether or not reading succeeded.
            mmr.release();
        } catch (IOException e) {
            Log.w(TAG, "Muxer 释放媒体元数据找回器失败: " + e.getLocalizedMessage());
            return;
        }
        if (bitmap == null) {
            Log.w(TAG, "Muxer 获取mp4文件首帧失败");
            return;
        }
        try {
            File pngFile = new File(coverFilePath, coverFileName);
            try (FileOutputStream fos = new FileOutputStream(pngFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            Log.w(TAG, "Muxer 关闭输出mp4封面文件流失败: " + e.getLocalizedMessage());
        }
    }

    private native void nativeSetVideoFps(int fps);

    /**
     * 打开一个Muxer。
     * @param fileName 路径
     * @param videoBitrate 视频流帧编码数据大小
     * @param videoFps 视频流帧数
     */
    private native void nativeOpenMuxer(String fileName, int videoBitrate, int videoFps);

    /**
     * 推送音频pcm数据至Muxer
     * @param pcmData pcm原始音频数据
     * @param offset 偏移
     * @param length 长度
     */
    private native void nativePushMuxPcmData(byte[] pcmData, int offset, int length);

    /**
     * 推送视频I420数据至Muxer
     */
    private native void nativePushMuxI420Data(byte[] i420Data, int offset, int length, int width, int height);

    private native void nativeCloseMuxer();

    private native void nativeStartRemux(String fileName, NaxRemuxCallback callback);

    public interface NaxRemuxCallback {
        void onRemuxFinish();

        void onRemuxError(int errCode);
    }
}
