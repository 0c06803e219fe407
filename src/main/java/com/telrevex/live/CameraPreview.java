/*
 * A preview view that runs a one-shot callback on the UI thread after the first frame following
 * `awaitFirstFrame`. A newer call replaces a pending callback, and `cancelFirstFrame` drops it.
 */
package com.telrevex.live;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.pedro.library.view.OpenGlView;

import java.util.concurrent.atomic.AtomicReference;

final class CameraPreview extends OpenGlView {
    private final AtomicReference<Runnable> firstFrame = new AtomicReference<>();

    CameraPreview(Context context) { super(context); setBackground(null); }
    void awaitFirstFrame(Runnable callback) { firstFrame.set(callback); }
    void cancelFirstFrame() { firstFrame.set(null); }

    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames from a stale surface texture, or frames that arrive while the view is not
        // running, are ignored and do not trigger the callback.
        if (!isRunning() || surfaceTexture != getSurfaceTexture()) return;
        super.onFrameAvailable(surfaceTexture);
        // `getAndSet` ensures the callback runs once even when frames arrive back to back.
        Runnable callback = firstFrame.getAndSet(null);
        if (callback != null) post(callback);
    }
}
