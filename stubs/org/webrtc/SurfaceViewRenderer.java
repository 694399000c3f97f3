/*
 * Stand-in for WebRTC's SurfaceViewRenderer: no GL drawing. It keeps (retains) the last frame and hands each
 * pending frame listener, once, a Bitmap converted from that frame's I420 pixels.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    /** The pending frame listeners with their scales. */
    private final Map<EglRenderer.FrameListener, Float> listeners = new LinkedHashMap<>();
    private VideoFrame lastFrame;
    private boolean released;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** No GL: the shared context and the renderer's event listener are not needed. */
    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        released = false;
    }

    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        listeners.put(listener, scale);
    }

    public VideoFrame getLastFrame() {
        return lastFrame;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        Map<EglRenderer.FrameListener, Float> pending;
        synchronized (this) {
            if (released) return;
            // Listeners are called on whichever thread delivers the frame, unlike WebRTC, which
            // renders and calls frame listeners on its render thread.
            frame.retain();
            if (lastFrame != null) lastFrame.release();
            lastFrame = frame;
            pending = new LinkedHashMap<>(listeners);
            listeners.clear();
        }
        for (Map.Entry<EglRenderer.FrameListener, Float> listener : pending.entrySet()) {
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            listener.getKey().onFrame(bitmapOf(buffer, listener.getValue()));
            buffer.release();
        }
    }

    public synchronized void release() {
        released = true;
        listeners.clear();
        if (lastFrame != null) lastFrame.release();
        lastFrame = null;
    }

    private static Bitmap bitmapOf(VideoFrame.I420Buffer buffer, float scale) {
        // A scale of 0 still gives a 1x1 bitmap here, unlike WebRTC, which hands the listener a
        // null bitmap for scale 0.
        int width = Math.max(1, (int) (buffer.getWidth() * scale));
        int height = Math.max(1, (int) (buffer.getHeight() * scale));
        ByteBuffer y = buffer.getDataY();
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        int chromaWidth = (buffer.getWidth() + 1) / 2;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int sy = row * buffer.getHeight() / height;
            for (int col = 0; col < width; col++) {
                int sx = col * buffer.getWidth() / width;
                // Planes are read as tightly packed, with row lengths taken from the width and the
                // buffer's strides ignored.
                int luma = (y.get(sy * buffer.getWidth() + sx) & 0xFF) - 16;
                int cb = (u.get(sy / 2 * chromaWidth + sx / 2) & 0xFF) - 128;
                int cr = (v.get(sy / 2 * chromaWidth + sx / 2) & 0xFF) - 128;
                pixels[row * width + col] = Color.rgb(clamp(1.164 * luma + 1.596 * cr),
                    clamp(1.164 * luma - 0.392 * cb - 0.813 * cr), clamp(1.164 * luma + 2.017 * cb));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
