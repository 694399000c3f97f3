/*
 * A FrameLayout that, in every constructor, creates a SurfaceViewRenderer, initializes it on the
 * EGL context shared through EglBaseHelper, keeps the screen on while it is shown and adds it as a
 * child. getSurfaceView exposes the renderer for attaching video, and releaseComponents releases
 * it.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.SurfaceViewRenderer;

public class NaxWebRTCView extends FrameLayout {
    private static final String TAG = "Syrerix";
    private SurfaceViewRenderer surfaceView;
    private final Context context;

    public NaxWebRTCView(Context context) {
        super(context);
        this.context = context;
        initComponents();
    }

    public NaxWebRTCView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initComponents();
    }

    public NaxWebRTCView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initComponents();
    }

    public SurfaceViewRenderer getSurfaceView() {
        return surfaceView;
    }

    public void releaseComponents() {
        if (null != surfaceView) {
            surfaceView.release();
        }
    }

    private void initComponents() {
        this.surfaceView = new SurfaceViewRenderer(context);
        // The null second argument means no renderer events are reported.
        this.surfaceView.init(EglBaseHelper.getSharedEglBase().getEglBaseContext(), null);
        this.surfaceView.setKeepScreenOn(true);
        addView(this.surfaceView);
    }
}
