/*
 * Checks NaxProtoParser through its callback: packets built by RemoteCameraDevice.packet go in,
 * and the recorded events must match exactly. Flags 0xFA, 0xFB and 0xFC mark the first, middle and
 * last packets of a frame whose full length is frameLen. Media packets are written to a file
 * registered beforehand.
 */
package com.syrerix.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrerix.uniplugin.TestHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RemoteCameraDevice;

@RunWith(RobolectricTestRunner.class)
public class NaxProtoParserTest {
    /**
     * A thread-safe list because callbacks may arrive off the test thread while awaitEvents polls
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final NaxProtoParser parser = new NaxProtoParser(new NaxProtoParser.Callback() {
        @Override
        public void onParserError(int errCode) {
            events.add("error " + errCode);
        }

        @Override
        public void onParserDeviceRsp(String deviceRsp) {
            events.add("json " + deviceRsp);
        }

        @Override
        public void onParserReceivingDeviceMediaFile(Integer mediaId, int state, String ratio) {
            events.add("file " + mediaId + " " + state + " " + ratio);
        }
    });

    private void parse(int hType, int flag, int mediaId, int frameLen, String payload) {
        parser.parse(RemoteCameraDevice.packet((short) hType, (byte) flag, mediaId, frameLen, payload.getBytes(StandardCharsets.UTF_8)));
    }

    private void awaitEvents(String... expected) {
        // Waits only until enough events have arrived, then compares the whole list, so an extra
        // event already present also fails the test.
        TestHost.await(() -> events.size() >= expected.length);
        assertEquals(List.of(expected), events);
    }

    @Test
    public void encodeFramesJsonAsASinglePacketThatParsesBack() {
        // Copying the buffer's remaining bytes gives the one packet that encode produced.
        ByteBuffer encoded = parser.encode("{\"a\":1}");
        byte[] packet = new byte[encoded.remaining()];
        encoded.get(packet);
        parser.parse(packet);
        awaitEvents("json {\"a\":1}");
    }

    @Test
    public void aPacketShorterThanItsHeaderIsDroppedAndTheNextOneParses() {
        // Ten bytes are too few for a header, and no error event is expected for it.
        parser.parse(new byte[10]);
        parse(0, 0, 0, 7, "{\"a\":1}");
        awaitEvents("json {\"a\":1}");
    }

    @Test
    public void jsonInFirstMiddleAndLastPacketsIsJoined() {
        // The payloads are 4, 3 and 2 bytes, which together make the frame length of 9.
        parse(0, 0xFA, 0, 9, "{\"a\"");
        parse(0, 0xFB, 0, 9, ":12");
        parse(0, 0xFC, 0, 9, "3}");
        awaitEvents("json {\"a\":123}");
    }

    @Test
    public void firstPacketLongerThanItsFrameIsRejected() {
        // The 4-byte first payload already exceeds the 2-byte frame, which gives 1001 and no JSON
        // event.
        parse(0, 0xFA, 0, 2, "{\"a\"");
        parse(0, 0xFC, 0, 2, "}");
        awaitEvents("error 1001");
    }

    @Test
    public void errorFlagUnknownHTypeAndUnknownFlagAreReported() {
        // In order: the 0xFF flag gives 1002, hType 7 gives 1003 and flag 0x11 gives 1004.
        parse(0, 0xFF, 0, 0, "");
        parse(7, 0, 0, 0, "");
        parse(0, 0x11, 0, 0, "");
        awaitEvents("error 1002", "error 1003", "error 1004");
    }

    @Test
    public void mediaFileIsWrittenWithProgressAndCheckedAgainstItsLength() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "m.bin");
        parser.registerMediaFile(file.getPath(), 3);
        parse(52, 0xFA, 3, 8, "abc");
        parse(52, 0xFB, 3, 8, "de");
        parse(52, 0xFC, 3, 8, "fgh");
        // Progress is received/frameLen with two decimals: 3/8 is 37.50% and 5/8 is 62.50%, both
        // with state 1; the last packet brings 8/8 and state 0.
        awaitEvents("file 3 1 37.50%", "file 3 1 62.50%", "file 3 0 100.00%");
        assertArrayEquals("abcdefgh".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));

        // Media 3 finished above, so a new first packet for it gives 10001. For media 4, 3 of 9
        // bytes reports 33.33%, and a last packet leaving the total at 6 of 9 gives 10003.
        parse(52, 0xFA, 3, 8, "abc");
        parser.registerMediaFile(file.getPath(), 4);
        parse(52, 0xFA, 4, 9, "abc");
        parse(52, 0xFC, 4, 9, "def");
        TestHost.await(() -> events.size() == 6);
        assertEquals(List.of("error 10001", "file 4 1 33.33%", "error 10003"), events.subList(3, 6));
    }
}
