package com.syrerix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syrerix.uniplugin.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class NaxMediaRecorderTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final NaxMediaRecorder recorder = new NaxMediaRecorder();

    private static VideoFrame frame(int y, int u, int v) {
        byte[] data = new byte[64 * 48 * 3 / 2];
        Arrays.fill(data, 0, 64 * 48, (byte) y);
        Arrays.fill(data, 64 * 48, 64 * 48 * 5 / 4, (byte) u);
        Arrays.fill(data, 64 * 48 * 5 / 4, data.length, (byte) v);
        return new VideoFrame(new JavaI420Buffer(64, 48, data), 0, 0);
    }

    /** Only the frames pushed while running; NaxJni packs Y, U and V one after another, so a decoded frame keeps each plane's value. */
    @Test
    public void recordsOnlyWhileRunningAndIgnoresASecondStart() throws Exception {
        File first = new File(files, "first.mp4");
        File second = new File(files, "second.mp4");
        recorder.recordVideoData(frame(100, 128, 128));

        recorder.startRecording(first.getPath(), 64, 48);
        recorder.startRecording(second.getPath(), 64, 48);
        for (int i = 0; i < 3; i++) recorder.recordVideoData(frame(200, 60, 180));
        recorder.stopRecording();
        recorder.recordVideoData(frame(100, 128, 128));

        assertFalse(recorder.isRunning());
        assertFalse(second.exists());
        assertEquals("mpeg4,64,48,3", TestHost.probe(first));
        File raw = new File(files, "planes.yuv");
        TestHost.run("ffmpeg", "-v", "error", "-i", first.getPath(), "-frames:v", "1",
            "-f", "rawvideo", "-pix_fmt", "yuv420p", "-y", raw.getPath());
        byte[] yuv = Files.readAllBytes(raw.toPath());
        assertEquals(200, yuv[64 * 20 + 30] & 0xFF, 4);
        assertEquals(60, yuv[64 * 48 + 32 * 10 + 15] & 0xFF, 4);
        assertEquals(180, yuv[64 * 48 * 5 / 4 + 32 * 10 + 15] & 0xFF, 4);
    }

    @Test
    public void coverIsTheFirstFrameBesideTheVideoUnderItsName() {
        File dir = new File(files, "b");
        assertTrue(dir.mkdirs());
        File video = new File(dir, "rec.mp4");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        recorder.startRecording(video.getPath(), 0, 0);
        recorder.recordVideoData(frame(100, 128, 128));
        recorder.stopRecording();

        assertTrue(new File(dir, "rec.jpg").length() > 0);
    }
}
