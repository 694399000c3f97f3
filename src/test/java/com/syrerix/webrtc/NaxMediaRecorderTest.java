/*
 * Drives NaxMediaRecorder under Robolectric with synthetic I420 frames and checks the files it
 * writes. Frames count only between startRecording and stopRecording, and a second start while
 * running writes nothing. The encoded video is decoded with ffmpeg to confirm that each plane's
 * value survives the stride padding. A second test registers fake frames and failures on
 * Robolectric's shadow MediaMetadataRetriever, checking that stopping writes a JPEG cover beside
 * the video only when the video can be read.
 */
package com.syrerix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syrerix.uniplugin.TestHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class NaxMediaRecorderTest {
    /**
     * The Robolectric app's files directory, where each test writes its videos and decoded planes.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * JUnit makes a new test instance for each method, so every test starts with its own idle
     * recorder.
     */
    private final NaxMediaRecorder recorder = new NaxMediaRecorder();

    /** A 64x48 frame whose rows are padded with zeros to a wider stride, as camera buffers often are. */
    private static VideoFrame frame(int y, int u, int v) {
        // The empty backing array is not what the recorder reads: the overridden getters supply
        // the planes, with luma stride 80 for width 64 and chroma stride 40 for width 32, and
        // rotation and timestamp are both 0.
        return new VideoFrame(new JavaI420Buffer(64, 48, new byte[0]) {
            @Override public ByteBuffer getDataY() { return plane(80, 48, 64, y); }
            @Override public ByteBuffer getDataU() { return plane(40, 24, 32, u); }
            @Override public ByteBuffer getDataV() { return plane(40, 24, 32, v); }
            @Override public int getStrideY() { return 80; }
            @Override public int getStrideU() { return 40; }
            @Override public int getStrideV() { return 40; }
        }, 0, 0);
    }

    /**
     * Fills the first width bytes of each row with value and leaves the stride minus width tail at
     * zero; for luma that is 80*48 = 3840 bytes, with bytes 64..79 of every row left at 0.
     */
    private static ByteBuffer plane(int stride, int rows, int width, int value) {
        byte[] data = new byte[stride * rows];
        for (int row = 0; row < rows; row++) Arrays.fill(data, row * stride, row * stride + width, (byte) value);
        return ByteBuffer.wrap(data);
    }

    /**
     * Only the frames pushed while running; NaxJni packs the rows of Y, U and V one after another without their padding,
     * so a decoded frame keeps each plane's value (read where a copy that ignores the stride would have put padding).
     */
    @Test
    public void recordsOnlyWhileRunningAndIgnoresASecondStart() throws Exception {
        File first = new File(files, "first.mp4");
        File second = new File(files, "second.mp4");
        // Pushed before any start, so it must not reach a file.
        recorder.recordVideoData(frame(100, 128, 128));

        recorder.startRecording(first.getPath(), 64, 48);
        // Ignored while the first recording runs, which is why second.mp4 must not exist
        // afterwards.
        recorder.startRecording(second.getPath(), 64, 48);
        for (int i = 0; i < 3; i++) recorder.recordVideoData(frame(200, 60, 180));
        recorder.stopRecording();
        // Pushed after stop, so the file keeps only the three frames pushed while running.
        recorder.recordVideoData(frame(100, 128, 128));

        assertFalse(recorder.isRunning());
        assertFalse(second.exists());
        // The 64, 48 and 3 match the requested size and the number of frames pushed while running.
        assertEquals("mpeg4,64,48,3", TestHost.probe(first));
        File raw = new File(files, "planes.yuv");
        // ffmpeg writes the first frame as packed yuv420p: 3072 luma bytes, then 768 U bytes, then
        // 768 V bytes.
        TestHost.run("ffmpeg", "-v", "error", "-i", first.getPath(), "-frames:v", "1",
            "-f", "rawvideo", "-pix_fmt", "yuv420p", "-y", raw.getPath());
        byte[] yuv = Files.readAllBytes(raw.toPath());
        // Index 64*21+5 = 1349 is luma row 21, column 5; a copy that ignores the stride would take
        // source byte 1349, and 1349 mod 80 = 69 lies in the zero padding. The delta of 4 allows
        // for lossy coding.
        assertEquals(200, yuv[64 * 21 + 5] & 0xFF, 4);
        // 3072 + 35 is U row 1, column 3; source offset 35 mod 40 falls in the padding past width
        // 32.
        assertEquals(60, yuv[64 * 48 + 32 + 3] & 0xFF, 4);
        // 64*48*5/4 = 3840 is where V starts, and the same offset of 35 is checked there.
        assertEquals(180, yuv[64 * 48 * 5 / 4 + 32 + 3] & 0xFF, 4);
    }

    @Test
    public void coverIsTheFirstFrameBesideTheVideoUnderItsName() {
        File dir = new File(files, "b");
        // Fails if the directory already exists, since mkdirs then returns false.
        assertTrue(dir.mkdirs());
        File video = new File(dir, "rec.mp4");
        // The shadow retriever returns this 8x8 bitmap for time 0 of this path, so a cover can be
        // taken from the video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        recorder.startRecording(video.getPath(), 0, 0);
        recorder.recordVideoData(frame(100, 128, 128));
        recorder.stopRecording();

        assertTrue(new File(dir, "rec.jpg").length() > 0);

        // A file the retriever cannot read gets no cover, and stopping still ends normally.
        File broken = new File(dir, "broken.mp4");
        // Makes the shadow retriever throw this exception when setDataSource is called with this
        // path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("unreadable"));
        recorder.startRecording(broken.getPath(), 0, 0);
        recorder.recordVideoData(frame(100, 128, 128));
        recorder.stopRecording();
        assertFalse(new File(dir, "broken.jpg").exists());
    }
}
