/* Stand-in for WebRTC's JavaI420Buffer: one I420 frame whose planes are contiguous (Y, then U, then V), counted by
 * references as WebRTC counts them: it starts at one, and retaining or releasing one that is already released throws. */
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final byte[] data;
    private int refCount = 1;

    public JavaI420Buffer(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    private int chromaWidth() {
        return (width + 1) / 2;
    }

    private int chromaSize() {
        return chromaWidth() * ((height + 1) / 2);
    }

    @Override
    public ByteBuffer getDataY() {
        return ByteBuffer.wrap(data, 0, width * height).slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return ByteBuffer.wrap(data, width * height, chromaSize()).slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return ByteBuffer.wrap(data, width * height + chromaSize(), chromaSize()).slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return chromaWidth();
    }

    @Override
    public int getStrideV() {
        return chromaWidth();
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public synchronized void retain() {
        if (refCount < 1) throw new IllegalStateException("retain() called on a released buffer");
        refCount++;
    }

    @Override
    public synchronized void release() {
        // Reaching zero frees nothing here, while WebRTC's buffer runs its release callback at
        // that point.
        if (refCount < 1) throw new IllegalStateException("release() called on a released buffer");
        refCount--;
    }

    /** Cuts the rectangle out of each plane and scales it to scaleWidth x scaleHeight (nearest sample). */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // This stub always copies and takes the nearest samples, while WebRTC's version wraps the
        // same planes when the size is unchanged and filters when it scales.
        JavaI420Buffer out = new JavaI420Buffer(scaleWidth, scaleHeight, new byte[scaleWidth * scaleHeight + 2 * ((scaleWidth + 1) / 2) * ((scaleHeight + 1) / 2)]);
        copyPlane(0, width, cropX, cropY, cropWidth, cropHeight, out.data, 0, scaleWidth, scaleHeight);
        int outChroma = (scaleWidth + 1) / 2;
        int outChromaHeight = (scaleHeight + 1) / 2;
        for (int plane = 0; plane < 2; plane++) {
            copyPlane(width * height + plane * chromaSize(), chromaWidth(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
                out.data, scaleWidth * scaleHeight + plane * outChroma * outChromaHeight, outChroma, outChromaHeight);
        }
        return out;
    }

    private void copyPlane(int from, int stride, int x0, int y0, int w, int h, byte[] to, int toOffset, int toW, int toH) {
        for (int y = 0; y < toH; y++) {
            int sourceRow = from + (y0 + y * h / toH) * stride + x0;
            for (int x = 0; x < toW; x++) {
                to[toOffset + y * toW + x] = data[sourceRow + x * w / toW];
            }
        }
    }
}
