/*
 * Keeps one WebRTC EglBase shared across the process, created on the first get and dropped on
 * release. Both methods lock on EglBase.class, and the field is volatile, so the unlocked null
 * checks see a fully built instance.
 */
package com.syrerix.webrtc;

import org.webrtc.EglBase;

public final class EglBaseHelper {

    private static volatile EglBase eglBase;

    public static EglBase getSharedEglBase() {
        if (eglBase == null) {
            synchronized (EglBase.class) {
                // Checked again under the lock, so two first callers share one instance.
                if (eglBase == null) {
                    eglBase = EglBase.create();
                }
            }
        }

        return eglBase;
    }

    /**
     * After a release, the next get creates a new EglBase. Holders of the old one must stop using
     * it.
     */
    public static void releaseSharedEglBase() {
        if (eglBase == null) {
            return;
        }

        synchronized (EglBase.class) {
            if (eglBase == null) {
                return;
            }
            eglBase.release();
            eglBase = null;
        }
    }

}
