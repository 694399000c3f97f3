/*
 * Drives NaxWebRTCModule against a RemoteCameraDevice peer and checks two things: what the module
 * reports through its JS callbacks, and what it leaves in the PeerConnectionClient singleton, the
 * audio device module and the Android AudioManager. Each test builds a fresh module, and its
 * initialize must finish before anything else runs. Most tests start with connect(), which calls
 * createPeerConnection, applies the device's offer with setRemoteDescription, calls createAnswer
 * and then waits for the first data channel event. The singleton outlives a test, so tearDown
 * destroys the module, closes index 0 and waits until no live peer connection is left.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.webrtc.PeerConnectionClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RemoteCameraDevice;
import org.webrtc.audio.JavaAudioDeviceModule;

@RunWith(RobolectricTestRunner.class)
public class NaxWebRTCModuleTest {
    private TestHost host;
    private NaxWebRTCModule module;
    private RemoteCameraDevice device;
    /**
     * Shared with connect(), which binds them: state collects connection state names in order, and
     * channel collects the data channel's open event and later its messages.
     */
    private final TestHost.Callback state = new TestHost.Callback();
    private final TestHost.Callback channel = new TestHost.Callback();

    @Before
    public void setUp() {
        host = new TestHost();
        module = host.module(NaxWebRTCModule.class);
        device = new RemoteCameraDevice();
        // initialize completes off the test thread, so the factory's initialization count is read
        // before the call and then awaited to grow; comparing with that count keeps
        // initializations from earlier tests from satisfying the wait.
        int initialized = PeerConnectionFactory.getInitializationCount();
        module.initialize(new JSONObject(), null);
        TestHost.await(() -> PeerConnectionFactory.getInitializationCount() > initialized);
    }

    @After
    public void tearDown() {
        module.destroy();
        // Index 0 is closed as well as destroying the module, and the wait lets the asynchronous
        // teardown finish before the next test reuses the singleton.
        module.closePeerConnection(JSON.parseObject("{\"idx\":0}"), null);
        TestHost.await(() -> PeerConnectionClient.instance().getPeerConnection() == null || PeerConnectionClient.instance().getPeerConnection().isDisposed());
    }

    /**
     * Runs one module method with the parsed options, or with null options for a null string, and
     * waits for its first answer, which is where every caller reads its code or msg.
     */
    private JSONObject call(String json, Call method) {
        TestHost.Callback callback = new TestHost.Callback();
        method.call(module, json == null ? null : JSON.parseObject(json), callback);
        return callback.awaitNext(0);
    }

    private interface Call {
        void call(NaxWebRTCModule module, JSONObject options, TestHost.Callback callback);
    }

    /** createPeerConnection, offer, answer: the device connects and opens its channels. */
    private TestHost.Callback connect() {
        // The ice server is given as one uri with a username and password; the first test checks
        // that these come out as a single-entry urls list on the configuration.
        assertEquals(0, call("{\"idx\":0,\"iceServers\":[{\"uri\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"password\":\"p\"}]}",
            NaxWebRTCModule::createPeerConnection).getIntValue("code"));
        TestHost.Callback answer = new TestHost.Callback();
        // Listeners are bound before the offer is applied so that the answer, the state changes
        // and the channel opening that follow cannot be missed.
        module.bindOnAnswer(null, answer);
        module.bindOnStateChange(null, state);
        module.bindOnJsonDataChannel(null, channel);
        JSONObject offer = new JSONObject();
        offer.put("idx", 0);
        offer.put("sdp", device.offer());
        assertEquals(0, call(offer.toJSONString(), NaxWebRTCModule::setRemoteDescription).getIntValue("code"));
        assertEquals(0, call("{\"idx\":0}", NaxWebRTCModule::createAnswer).getIntValue("code"));
        // Waiting for the first channel event, the OPEN state, means negotiation has finished on
        // both sides; the answer callback is handed back unread so a caller can inspect it.
        channel.awaitNext(0);
        return answer;
    }

    @Test
    public void createPeerConnectionUsesIceServersAddsAudioAndStartsAudioManager() {
        connect();
        PeerConnection pc = PeerConnectionClient.instance().getPeerConnection();
        PeerConnection.IceServer server = pc.getConfiguration().iceServers.get(0);
        assertEquals(Arrays.asList("turn:127.0.0.1:3478"), server.urls);
        assertEquals("u", server.username);
        assertEquals("p", server.password);
        assertEquals("nax-audio-track", pc.getLocalTracks().get(0).id());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Audio routing is switched asynchronously, so the mode is polled before the speakerphone
        // is checked.
        TestHost.await(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        assertTrue(audio.isSpeakerphoneOn());

        // A further call with neither idx nor iceServers answers -1.
        assertEquals(-1, call("{}", NaxWebRTCModule::createPeerConnection).getIntValue("code"));
    }

    @Test
    public void answerReachesBindOnAnswerOnceAndStatesAndTracksAreReported() {
        TestHost.Callback tracks = new TestHost.Callback();
        // Bound before connect so that the remote video track's arrival, reported with code 1, is
        // caught.
        module.bindOnMediaStreamOp(null, tracks);
        TestHost.Callback answer = connect();

        // The answer arrives as an SDP string that carries an application media section, the
        // section a data channel is negotiated in.
        String sdp = answer.awaitNext(0).getString("data");
        assertTrue(sdp.contains("m=application"));
        // The wait stops at two states, which must be CONNECTING first and CONNECTED second.
        TestHost.await(() -> state.received.size() == 2);
        assertEquals("CONNECTING", state.json(0).getString("data"));
        assertEquals("CONNECTED", state.json(1).getString("data"));
        JSONObject added = tracks.awaitNext(0);
        assertEquals(1, added.getIntValue("code"));
        assertEquals(Arrays.asList(RemoteCameraDevice.VIDEO_TRACK_ID), added.getJSONArray("data").toJavaList(String.class));
        // settle keeps the looper running for a while, so a late repeat of the answer would show
        // up as a second entry.
        TestHost.settle();
        assertEquals(1, answer.received.size());

        // An empty sdp is rejected with a message text, not only with a code.
        assertEquals("sdp empty", call("{\"idx\":0,\"sdp\":\"\"}", NaxWebRTCModule::setRemoteDescription).getString("msg"));
    }

    @Test
    public void sendMessageIsFramedAndTheDeviceReplyComesBack() {
        connect();
        // The first channel event, left there by connect(), reports the channel as OPEN.
        assertEquals("OPEN", channel.json(0).getString("state"));

        call("{\"idx\":0,\"msg\":{\"cmd\":\"ping\"}}", NaxWebRTCModule::sendMessage);

        // The frame the device received has a 16-byte header read little-endian: a two-byte zero
        // at offset 1 and, at offset 12, the length of what follows the header, so a 30-byte frame
        // must hold 14 there.
        byte[] sent = device.received().get(0);
        ByteBuffer header = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, header.getShort(1));
        assertEquals(sent.length - 16, header.getInt(12));
        // The device replies with the same JSON, which reaches the channel listener as its second
        // event and is read back as a plain string.
        assertEquals("{\"cmd\":\"ping\"}", channel.awaitNext(1).getString("data"));
    }

    @Test
    public void getMediaFileReportsProgressAndWritesTheBytesSent() throws Exception {
        connect();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media.bin");
        TestHost.Callback media = new TestHost.Callback();
        // The file path is spliced into the JSON text as it is; mediaId 5 must match the id the
        // device sends the file under.
        module.getMediaFile(JSON.parseObject("{\"idx\":0,\"path\":\"" + file + "\",\"mediaId\":5}"), media);
        // The request is acknowledged with code 0 at once, before any data flows.
        assertEquals(0, media.json(0).getIntValue("code"));
        byte[] content = new byte[2500];
        // The bytes follow i * 7 wrapped to a byte, so a misplaced or dropped chunk would change
        // the written file.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);

        device.sendFile(5, content, content.length, 1000);

        // Four answers are awaited: the acknowledgement at index 0, progress with state 1 from
        // index 1 on, and the last one at index 3 with state 0 and 100.00%; the first progress
        // must read exactly 33.36% with two decimals.
        JSONObject last = media.awaitNext(3);
        assertEquals(JSON.parseObject("{\"data\":\"33.36%\",\"state\":1}"), media.json(1));
        assertEquals(0, last.getIntValue("state"));
        assertEquals("100.00%", last.getString("data"));
        // The file on disk holds exactly the 2500 bytes that were sent.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void setAudioIOStatusSetsTheMutes() {
        connect();
        JavaAudioDeviceModule adm = PeerConnectionClient.instance().getPeerConnection().getFactory().getAudioDeviceModule();
        // Right after connect the speaker starts out muted.
        assertTrue(adm.isSpeakerMute());

        // input false mutes the microphone and output true unmutes the speaker, so each flag means
        // that side is enabled.
        assertEquals(0, call("{\"input\":false,\"output\":true}", NaxWebRTCModule::setAudioIOStatus).getIntValue("code"));

        assertTrue(adm.isMicrophoneMute());
        assertFalse(adm.isSpeakerMute());
        // Leaving output out answers -1.
        assertEquals(-1, call("{\"input\":true}", NaxWebRTCModule::setAudioIOStatus).getIntValue("code"));
    }

    /** PeerConnectionClient hands playout on in chunks of channelCount * 2048 bytes, to one listener a name. */
    @Test
    public void playoutIsHandedOnInWholeChunksToTheListenerOfEachName() {
        connect();
        List<byte[]> first = new CopyOnWriteArrayList<>();
        List<byte[]> second = new CopyOnWriteArrayList<>();
        // Both listeners are registered under the name rec, and only the second may receive data,
        // so a repeated name replaces the earlier listener.
        PeerConnectionClient.instance().addPlayoutDataCallback("rec", (format, channels, rate, data) -> first.add(data));
        PeerConnectionClient.instance().addPlayoutDataCallback("rec", (format, channels, rate, data) -> second.add(data));
        JavaAudioDeviceModule adm = PeerConnectionClient.instance().getPeerConnection().getFactory().getAudioDeviceModule();
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        try {
            while (second.isEmpty()) adm.playout(new byte[1]);
            second.clear();
            device.pushPcm(Arrays.copyOf(pcm, 2040));
            // 2040 of 2048 bytes fall short of a chunk, so nothing is handed on; the last 8 bytes
            // complete it, and the chunk must equal the original buffer byte for byte.
            assertTrue(second.isEmpty());
            device.pushPcm(Arrays.copyOfRange(pcm, 2040, 2048));
            assertEquals(1, second.size());
            assertArrayEquals(pcm, second.get(0));
            assertTrue(first.isEmpty());
        } finally {
            // Removing the listener in finally keeps it off the singleton for later tests even
            // when an assertion fails.
            PeerConnectionClient.instance().removePlayoutDataCallback("rec");
        }
        device.pushPcm(pcm);
        // After removal a full chunk reaches no listener, so the count stays at one.
        assertEquals(1, second.size());

        // Listeners may come and go while playout is handed on, here from inside a listener.
        List<String> added = new CopyOnWriteArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            PeerConnectionClient.instance().addPlayoutDataCallback(name, (format, channels, rate, data) -> {
                // Each outer listener records its name plus the count so far and registers a no-op
                // listener under that new name, so the listener set changes during dispatch.
                added.add(name + added.size());
                PeerConnectionClient.instance().addPlayoutDataCallback(added.get(added.size() - 1), (f, c, r, d) -> { });
            });
        }
        try {
            device.pushPcm(pcm);
            // Two entries mean that a and b each ran exactly once for the chunk and that
            // registering during dispatch raised no exception.
            assertEquals(2, added.size());
        } finally {
            for (String name : List.of("a", "b")) PeerConnectionClient.instance().removePlayoutDataCallback(name);
            // The listeners added from inside a and b are removed by the names recorded in added.
            for (String name : added) PeerConnectionClient.instance().removePlayoutDataCallback(name);
        }
    }

    @Test
    public void getStatisticsNeedsAConnectionThenAnswersPerEntry() {
        // Closing index 0 and waiting for a null connection makes sure none exists, whatever
        // earlier tests left behind.
        module.closePeerConnection(JSON.parseObject("{\"idx\":0}"), null);
        TestHost.await(() -> PeerConnectionClient.instance().getPeerConnection() == null);
        // Without a connection getStatistics answers -2, even with null options.
        assertEquals(-2, call(null, (m, o, c) -> m.getStatistics(o, c)).getIntValue("code"));

        connect();
        call("{\"idx\":0,\"msg\":{\"a\":1}}", NaxWebRTCModule::sendMessage);
        // Waiting for the echoed reply means one message has gone each way before statistics are
        // taken.
        channel.awaitNext(1);
        TestHost.Callback stats = new TestHost.Callback();
        module.getStatistics(null, stats);
        // This is checked without waiting, so all three entries must be answered before
        // getStatistics returns; the entry at index 1 belongs to the data channel.
        assertEquals(3, stats.received.size());
        JSONObject members = stats.json(1).getJSONObject("data").getJSONObject("members");
        assertEquals("dataChannel", members.getString("label"));
        assertEquals(1, members.getIntValue("messagesSent"));
        assertEquals(1, members.getIntValue("messagesReceived"));
        // The device echoes the same message, so bytes sent and bytes received match.
        assertEquals(members.getIntValue("bytesSent"), members.getIntValue("bytesReceived"));
    }

    @Test
    public void bindOnHeadSetStateListensOnlyWithBluetoothConnect() {
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // Without BLUETOOTH_CONNECT the call registers no receiver; null options and a null
        // callback are accepted.
        module.bindOnHeadSetState(null, null);
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        // Once the permission is granted, the same call adds one broadcast receiver.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        module.bindOnHeadSetState(null, null);
        assertEquals(receivers + 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void closeReleasesConnectionFactoryAudioAndAudioManager() {
        connect();
        PeerConnection pc = PeerConnectionClient.instance().getPeerConnection();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        TestHost.await(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);

        // The volume can be set while a connection exists; the same call returns false after
        // close.
        assertTrue(PeerConnectionClient.instance().setAudioVolume(1));

        assertEquals(0, call("{\"idx\":0}", NaxWebRTCModule::closePeerConnection).getIntValue("code"));

        // Closing is asynchronous, so the test waits both for the singleton to drop its connection
        // and for the audio mode to return to normal.
        TestHost.await(() -> PeerConnectionClient.instance().getPeerConnection() == null && audio.getMode() == AudioManager.MODE_NORMAL);
        // Everything created for the call is released: the connection, its factory and its audio
        // device module; the device also sees the connection end.
        assertTrue(pc.isDisposed());
        assertTrue(pc.getFactory().isDisposed());
        assertTrue(pc.getFactory().getAudioDeviceModule().isReleased());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(device.isConnected());
        assertFalse(PeerConnectionClient.instance().setAudioVolume(1));
    }

    @Test
    public void destroyClosesTheConnection() {
        connect();
        PeerConnection pc = PeerConnectionClient.instance().getPeerConnection();
        // destroy alone disposes the connection, but on another thread, hence the wait.
        module.destroy();
        TestHost.await(pc::isDisposed);
    }
}
