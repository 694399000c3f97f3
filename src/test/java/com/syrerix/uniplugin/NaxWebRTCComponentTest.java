/*
 * Tests NaxWebRTCComponent against a RemoteCameraDevice peer, covering rendering, ROI cropping,
 * screenshots, recording, remuxing and teardown. setUp makes the module answer the device's offer
 * on connection 0 and waits until the device is connected, then builds the component bound to
 * device id "cam1" and the device's video track. tearDown destroys the component before the module
 * and waits until the shared PeerConnectionClient has no connection, so each test starts with a
 * fresh peer.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RemoteCameraDevice;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class NaxWebRTCComponentTest {
    private TestHost host;
    private NaxWebRTCModule module;
    private RemoteCameraDevice device;
    private NaxWebRTCComponent component;
    private SurfaceViewRenderer renderer;
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void setUp() {
        host = new TestHost();
        device = new RemoteCameraDevice();
        module = host.module(NaxWebRTCModule.class);
        module.initialize(null, null);
        module.createPeerConnection(JSON.parseObject("{\"idx\":0}"), null);
        JSONObject offer = new JSONObject();
        offer.put("idx", 0);
        offer.put("sdp", device.offer());
        module.setRemoteDescription(offer, null);
        module.createAnswer(offer, null);
        TestHost.await(device::isConnected);
        AbsAttr attrs = new AbsAttr();
        attrs.put("devId", "cam1");
        attrs.put("trackId", RemoteCameraDevice.VIDEO_TRACK_ID);
        attrs.put("type", "0");
        component = new NaxWebRTCComponent(host.instance, new AbsVContainer(), new AbsComponentData(attrs));
        renderer = component.getHostView();
    }

    @After
    public void tearDown() {
        component.destroy();
        module.destroy();
        TestHost.await(() -> PeerConnectionClient.instance().getPeerConnection() == null);
    }

    private JSONObject call(String json, Call method) {
        TestHost.Callback callback = new TestHost.Callback();
        // $FILES becomes the app's files directory before parsing, and the first callback result
        // is returned.
        method.call(component, JSON.parseObject(json.replace("$FILES", files.getPath())), callback);
        return callback.awaitNext(0);
    }

    private interface Call {
        void call(NaxWebRTCComponent component, JSONObject options, TestHost.Callback callback);
    }

    private String rendered() {
        // Each call pushes one 64x48 frame and reports the size of the frame the renderer last
        // received.
        device.pushFrame(64, 48, 0);
        VideoFrame.Buffer buffer = renderer.getLastFrame().getBuffer();
        return buffer.getWidth() + "x" + buffer.getHeight();
    }

    @Test
    public void rendersTheRemoteTrackAndReportsItsSize() {
        component.addEvent("rendererLoaded");

        assertEquals("64x48", rendered());

        JSONObject event = host.events.awaitNext(0);
        assertEquals("rendererLoaded", event.getString("type"));
        // The event carries the rendered frame's width and height.
        assertEquals(JSON.parseObject("{\"h\":48,\"w\":64}"), event.getJSONObject("params").getJSONObject("detail"));
    }

    /**
     * The ROI's shorts are signed: a negative corner is clamped to the frame, as is one past it; an empty ROI crops nothing.
     * The track's frame stays the track's to release, and each cropped frame is released once the renderer lets it go.
     */
    @Test
    public void typeOneCropsFramesToTheRoiScaledToTheFrameAndClamped() {
        component.setTypeParams(JSON.parseObject("{\"type\":1}"));
        assertEquals("64x48", rendered());

        device.sendRoi(100, 100, -25, -25, 50, 50);
        // A negative first corner is clamped to the frame's edge.
        assertEquals("47x35", rendered());
        VideoFrame cropped = renderer.getLastFrame();
        device.sendRoi(100, 100, 50, 50, 150, 150);
        // Corners (50,50) and (150,150) on a 100 by 100 reference are clamped at 100, which covers
        // half of each side, so 64x48 becomes 32x24.
        assertEquals("32x24", rendered());
        // The previous cropped frame was released once the renderer moved on, so retaining it
        // again throws.
        assertThrows(IllegalStateException.class, cropped::retain);
        device.sendRoi(100, 100, 75, 75, 25, 25);
        // A second corner before the first gives an empty ROI, which leaves the frame uncropped.
        assertEquals("64x48", rendered());

        device.sendRoi(100, 100, 50, 50, 150, 150);
        component.setTypeParams(JSON.parseObject("{\"type\":0}"));
        // With type 0, the ROI still set on the device no longer crops.
        assertEquals("64x48", rendered());
    }

    @Test
    public void screenshotOfTheNextFrameIsWrittenAsJpeg() throws Exception {
        TestHost.Callback callback = new TestHost.Callback();
        component.takeLastScreenShotFrame(JSON.parseObject("{\"devId\":\"cam1\",\"path\":\"" + files + "/shot.jpg\"}"), callback);
        // The shot is taken from the next frame, so the callback is empty until a frame arrives.
        assertTrue(callback.received.isEmpty());

        device.pushFrame(64, 48, 0);

        assertEquals(0, callback.awaitNext(0).getIntValue("code"));
        byte[] jpeg = Files.readAllBytes(new File(files, "shot.jpg").toPath());
        // A JPEG file starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // An empty device id gives the invalid-parameter message, and another device's id gives
        // the mismatch message.
        assertEquals("非法参数", call("{\"devId\":\"\",\"path\":\"$FILES/x.jpg\"}", NaxWebRTCComponent::takeLastScreenShotFrame).getString("msg"));
        assertEquals("设备号不匹配", call("{\"devId\":\"cam2\",\"path\":\"$FILES/x.jpg\"}", NaxWebRTCComponent::takeLastScreenShotFrame).getString("msg"));
    }

    /** The frames sent in between, in the time they took, with the playout audio. */
    @Test
    public void recordingWritesTheFramesSentInBetweenInRealTimeToMp4() throws Exception {
        // This frame comes before recording starts and is not expected in the file.
        device.pushFrame(64, 48, 0);
        assertEquals(0, call("{\"devId\":\"cam1\",\"path\":\"$FILES/rec.mp4\"}", NaxWebRTCComponent::startRecordMediaFile).getIntValue("code"));
        long start = System.nanoTime();
        for (int i = 0; i < 5; i++) {
            // Four 100 ms gaps between five frames give the 0.4 s lower bound on the video
            // duration.
            if (i > 0) Thread.sleep(100);
            device.pushFrame(64, 48, i);
            device.pushPcm(new byte[1600]);
        }
        double took = (System.nanoTime() - start) / 1e9;
        assertEquals(0, call("{\"devId\":\"cam1\"}", NaxWebRTCComponent::stopRecordMediaFile).getIntValue("code"));
        // Sent after stopping, so the file should still hold only the five frames.
        device.pushFrame(64, 48, 9);

        File file = new File(files, "rec.mp4");
        assertEquals("mpeg4,64,48,5", TestHost.probe(file));
        double seconds = Double.parseDouble(TestHost.run("ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "stream=duration", "-of", "csv=p=0", file.getPath()));
        // The duration must fit the real time the frames took, plus half a second of slack.
        assertTrue(seconds + " s of video for frames over " + took + " s", seconds >= 0.4 && seconds < took + 0.5);
        assertEquals("aac", TestHost.run("ffprobe", "-v", "error", "-select_streams", "a:0",
            "-show_entries", "stream=codec_name", "-of", "csv=p=0", file.getPath()));
        // An empty path fails with code -1, and a stop for another device gives the mismatch
        // message.
        assertEquals(-1, call("{\"devId\":\"cam1\",\"path\":\"\"}", NaxWebRTCComponent::startRecordMediaFile).getIntValue("code"));
        assertEquals("设备号不匹配", call("{\"devId\":\"cam2\"}", NaxWebRTCComponent::stopRecordMediaFile).getString("msg"));
    }

    @Test
    public void startRemuxRewritesTheFileAsMp4() throws Exception {
        File file = new File(files, "clip.mov");
        // Makes a one-second, 5 fps, 32x32 MPEG-4 clip in a Matroska container despite the .mov
        // name, so the remux has a non-MP4 input.
        TestHost.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5", "-t", "1", "-c:v", "mpeg4", "-f", "matroska", "-y", file.getPath());
        TestHost.Callback callback = new TestHost.Callback();

        module.startRemux(JSON.parseObject("{\"devId\":\"cam1\",\"path\":\"" + file + "\"}"), callback);

        assertEquals(0, callback.json(0).getIntValue("code"));
        File text = new File(files, "notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        TestHost.Callback failed = new TestHost.Callback();
        module.startRemux(JSON.parseObject("{\"devId\":\"cam1\",\"path\":\"" + text + "\"}"), failed);
        assertTrue(failed.json(0).getIntValue("code") < 0);
        // The file is rewritten in place as MP4 while its video stream keeps codec, size and frame
        // count.
        assertTrue(TestHost.run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", file.getPath()).contains("mp4"));
        assertEquals("mpeg4,32,32,5", TestHost.probe(file));
        TestHost.Callback invalid = new TestHost.Callback();
        module.startRemux(JSON.parseObject("{\"devId\":\"cam1\",\"path\":\"\"}"), invalid);
        // A text file fails with a negative code, and an empty path fails with -1.
        assertEquals(-1, invalid.json(0).getIntValue("code"));
    }

    @Test
    public void destroyStopsTheFramesFinishesTheRecordingAndReleasesTheRenderer() throws Exception {
        call("{\"devId\":\"cam1\",\"path\":\"$FILES/left.mp4\"}", NaxWebRTCComponent::startRecordMediaFile);
        device.pushFrame(64, 48, 0);
        component.destroy();

        // Sent after destroy, so it should reach neither the renderer nor the recording.
        device.pushFrame(64, 48, 0);

        assertNull(renderer.getLastFrame());
        // Destroy completes the recording that was running, leaving the one frame it received.
        assertEquals("mpeg4,64,48,1", TestHost.probe(new File(files, "left.mp4")));
    }
}
