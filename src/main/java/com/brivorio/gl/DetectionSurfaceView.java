/*
 * Sets up an OpenGL ES 2 surface that renders only on request. setDetectionRenderer attaches the
 * renderer and creates the gesture detectors; it must run before a touch target is set.
 * onTouchEvent feeds each event to the scale and gesture detectors, and their callbacks forward
 * taps, scrolls, long presses and scales to touchTarget, requesting a frame as needed. onResume
 * and pauseRendering use the resumed flag and the renderer's lock to activate, or stop and
 * release, the renderer's scene.
 */
package com.brivorio.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import unnamed.CameraPreviewPresenter;
import unnamed.DetectionRenderer;
import unnamed.GameRenderer;
import unnamed.PauseRendererTask;

/**
 * A GL surface that passes touch gestures to the current DetectionRenderer (touchTarget) and pauses or
 * resumes the renderer's scene.
 */
public class DetectionSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    public static boolean overlayCharacters = true;
    /**
     * Set by onResume and surfaceCreated and cleared by pauseRendering, so a second pause without
     * a resume in between does nothing.
     */
    public boolean resumed;
    private GameRenderer renderer;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private DetectionRenderer touchTarget;

    public DetectionSurfaceView(Context context) {
        super(context);
        initGl();
    }

    public DetectionSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGl();
    }

    private void initGl() {
        synchronized(this) {
            // Assigned under the view's monitor, the same one onTouchEvent and setTouchTarget use.
            this.touchTarget = null;
        }
        // GLSurfaceView requires the client version to be set before setRenderer, which
        // setDetectionRenderer calls later.
        this.setEGLContextClientVersion(2);
    }

    public final void pauseRendering(boolean forceStop) {
        if (this.resumed) {
            this.resumed = false;
            if (this.renderer != null) {
                GameRenderer renderer = this.renderer;
                synchronized (renderer) {
                    if (renderer.scene != null) {
                        // Order: mark the scene inactive, stop its processing, release its
                        // resources, then pause it with the forceStop flag.
                        renderer.scene.active = false;
                        DetectionRenderer scene = renderer.scene;
                        scene.stopProcessing();
                        scene.releaseResources();
                        renderer.scene.pause(forceStop);
                        if (renderer.scene instanceof CameraPreviewPresenter) {
                            CameraPreviewPresenter presenter = (CameraPreviewPresenter) renderer.scene;
                            synchronized (presenter.surfaceLock) {
                                // The presenter's surface texture is cleared under its own
                                // surfaceLock.
                                presenter.surfaceTexture = null;
                            }
                        }
                        // The pause task runs on the GL thread; requestRender is needed because in
                        // RENDERMODE_WHEN_DIRTY the thread draws a frame only on request.
                        renderer.surfaceView.queueEvent(new PauseRendererTask(renderer));
                        renderer.surfaceView.requestRender();
                    }
                }
            }
            // The GL thread is paused only after the scene has been stopped; when resumed was
            // already false, nothing here runs.
            super.onPause();
        }
    }

    public GameRenderer getRenderer() {
        return renderer;
    }

    /**
     * The gesture callbacks use touchTarget without a null check. They are reached only from
     * onTouchEvent, which feeds the detectors only when touchTarget is set.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        this.touchTarget.touchDown((int) e.getX(0), (int) e.getY(0));
        // A redraw is requested only while the target reports it is adjusting.
        if (this.touchTarget.isAdjusting()) {
            this.requestRender();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning false makes the gesture detector report the up event as unhandled, so
        // onTouchEvent goes on to its own ACTION_UP handling.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.touchTarget.longPress((int) e.getX(0), (int) e.getY(0));
    }

    @Override
    public void onResume() {
        // After the GL thread resumes, the scene is resumed, restores its state, is marked active
        // and becomes the touch target.
        super.onResume();
        this.resumed = true;
        if (this.renderer != null) {
            GameRenderer renderer = this.renderer;
            synchronized (renderer) {
                if (renderer.scene != null) {
                    renderer.scene.resume();
                    renderer.scene.restoreState();
                    renderer.scene.active = true;
                    renderer.surfaceView.setTouchTarget(renderer.scene);
                }
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector gives distances as previous minus current position since the last scroll
        // callback.
        this.touchTarget.scroll(distanceX, distanceY);
        if (this.touchTarget.isAdjusting()) {
            this.touchTarget.updateSelection();
            this.requestRender();
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap returns true, so onTouchEvent exits early and its ACTION_UP branch is skipped;
        // endTouch and the redraw happen here instead.
        this.touchTarget.tap((int) e.getX(0), (int) e.getY(0));
        this.touchTarget.endTouch();
        this.requestRender();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // This shares a lock with setTouchTarget so the target cannot change mid-event. Every event is
        // consumed, even when no touchTarget is set.
        synchronized(this) {
            if (this.touchTarget != null) {
                // While touch is disabled, events are consumed without reaching the detectors.
                if (!this.touchTarget.isTouchEnabled()) {
                    return true;
                }
                // The scale detector sees every event, and its result is ignored so the gesture
                // detector still runs.
                this.scaleDetector.onTouchEvent(motionEvent);
                // When the gesture detector handles the event, such as a down, a scroll or a tap
                // up, the rest of the handling is skipped.
                if (this.gestureDetector.onTouchEvent(motionEvent)) {
                    return true;
                }
                int motionAction = motionEvent.getActionMasked();
                // one of two pointers lifted: continue from the remaining pointer
                if (motionAction == MotionEvent.ACTION_POINTER_UP && motionEvent.getPointerCount() == 2) {
                    // getActionIndex is the lifted pointer, so 1 - index picks the other one:
                    // lifting pointer 0 continues from pointer 1.
                    this.touchTarget.resetTouchPoint(motionEvent.getX(1 - motionEvent.getActionIndex()), motionEvent.getY(1 - motionEvent.getActionIndex()));
                }

                if (motionAction == MotionEvent.ACTION_UP) {
                    this.touchTarget.endTouch();
                    this.requestRender();
                }

                // An adjustment in progress stops on ACTION_UP with true and continues on any
                // other action.
                if (this.touchTarget.isAdjusting()) {
                    if (motionAction == MotionEvent.ACTION_UP) {
                        this.touchTarget.stopAdjusting(true);
                    } else {
                        this.touchTarget.continueAdjusting();
                    }
                }
            }
            return true;
        }
    }

    public void setDetectionRenderer(GameRenderer renderer) {
        this.renderer = renderer;
        // The renderer keeps this view so pauseRendering and onResume can queue GL events and set
        // the touch target through it.
        this.renderer.surfaceView = this;
        this.setRenderer(this.renderer);
        // Frames are drawn only on requestRender, which is why the touch handlers request one
        // after each visible change.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.gestureDetector = new GestureDetector(this.getContext(), this);
        // Both detectors are created only here, and onTouchEvent uses them without a null check.
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor is relative to the previous scale event, and the focus point is in view
        // coordinates.
        this.touchTarget.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on sending onScale calls for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public void setTouchTarget(DetectionRenderer touchTarget) {
        synchronized(this) {
            this.touchTarget = touchTarget;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before the surface is set up, so a later pauseRendering takes effect even without an
        // onResume call.
        this.resumed = true;
        super.surfaceCreated(holder);
    }
}
