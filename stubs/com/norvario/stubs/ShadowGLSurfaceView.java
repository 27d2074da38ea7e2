/*
 * Drives a kept renderer from main-Looper frames and saves each drawn window in one shared Bitmap.
 */
package com.norvario.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in, not the real thing: Robolectric has no GL thread, no GPU and no display. This
 * shadow plays both. It keeps the renderer instead of starting a GL thread, and between onResume
 * and onPause it runs a frame on the main Looper every 16 ms: surface created and changed as the
 * real GL thread reports them, onDrawFrame, then the window drawn into a Bitmap as the screen
 * would. GLES20 calls stay Robolectric's no-ops, so the arena itself leaves no pixels.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static Bitmap lastFrame;
    @RealObject private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::frame;
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private int width, height;

    /** The window as last drawn by any surface, or null before the first frame. */
    public static Bitmap lastFrame() { return lastFrame; }

    /**
     * Only stores the renderer, where the real method starts a GL thread and throws if called
     * twice.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) { this.renderer = renderer; }

    @Implementation
    protected void onResume() {
        // Each postInvalidateOnAnimation would otherwise move the clock by 15 ms between frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    @Implementation
    protected void onPause() { handler.removeCallbacks(frame); }

    private void frame() {
        handler.postDelayed(frame, 16);
        if (renderer == null || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) return;
        // The context is kept across pauses (setPreserveEGLContextOnPause), so it is created once.
        if (!created) { created = true; renderer.onSurfaceCreated(null, null); }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth(); height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
        View root = view.getRootView();
        if (lastFrame == null || lastFrame.getWidth() != root.getWidth() || lastFrame.getHeight() != root.getHeight()) {
            lastFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        lastFrame.eraseColor(0);
        root.draw(new Canvas(lastFrame));
    }
}
