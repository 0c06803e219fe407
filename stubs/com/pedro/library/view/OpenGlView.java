// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): the renderer is a device, so
// this plain view only lets the app's code run. It owns its holder, whose Surface comes from its
// own SurfaceTexture, and reports the surface to the holder's callbacks as it is laid out or detached.
package com.pedro.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenGlView extends SurfaceView implements SurfaceTexture.OnFrameAvailableListener {
    public interface RenderErrorCallback { void onRenderError(Exception error); }

    private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
    private SurfaceTexture texture;
    private Surface surface;
    private boolean running;
    private RenderErrorCallback renderErrorCallback;
    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
        @Override public Surface getSurface() { return surface; }
    };

    public OpenGlView(Context context) { super(context); }

    @Override public SurfaceHolder getHolder() { return holder; }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        if (surface == null) {
            texture = new SurfaceTexture(0);
            texture.setOnFrameAvailableListener(this);
            surface = new Surface(texture);
            for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    @Override protected void onDetachedFromWindow() {
        if (surface != null) {
            for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(holder);
            running = false;
            surface.release();
            texture.release();
            surface = null;
            texture = null;
        }
        super.onDetachedFromWindow();
    }

    /** Starts the preview on the current surface; false when there is none. */
    public boolean start() {
        running = surface != null && surface.isValid();
        return running;
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    public SurfaceTexture getSurfaceTexture() { return running ? texture : null; }

    /** The frame hook: a camera frame has reached the preview texture. */
    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {}

    public void setRenderErrorCallback(RenderErrorCallback callback) { renderErrorCallback = callback; }
}
