package com.syrerix.webrtc;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;

@RunWith(RobolectricTestRunner.class)
public class NaxDataChannelRoiTest {

    @Test
    public void messageIsSixLittleEndianSignedShorts() {
        int[][] values = new int[1][];
        NaxDataChannelRoi roi = new NaxDataChannelRoi((a, b, c, d, e, f) -> values[0] = new int[]{a, b, c, d, e, f});

        byte[] message = {0x34, 0x12, 100, 0, (byte) 0xFF, (byte) 0xFF, 1, 0, 0, 1, 0, (byte) 0x80};
        roi.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(message), true));

        assertArrayEquals(new int[]{0x1234, 100, -1, 1, 256, -32768}, values[0]);
    }
}
