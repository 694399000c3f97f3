/*
 * Checks that the app proxy's onCreate initialises WebRTC exactly once, comparing the factory's
 * counter against its value before the call and waiting because the work may finish on another
 * thread.
 */
package com.syrerix.uniplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnectionFactory;

@RunWith(RobolectricTestRunner.class)
public class NaxWebRTCAppProxyTest {

    @Test
    public void onCreateInitialisesWebRtc() {
        int before = PeerConnectionFactory.getInitializationCount();

        new NaxWebRTCAppProxy().onCreate(RuntimeEnvironment.getApplication());

        TestHost.await(() -> PeerConnectionFactory.getInitializationCount() == before + 1);
    }
}
