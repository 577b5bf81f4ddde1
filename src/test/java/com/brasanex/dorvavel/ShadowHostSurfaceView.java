/*
 * Gives each SurfaceView under Robolectric a holder with a real Surface, so a player has somewhere
 * to render. Under native graphics the surface comes from a 1280x720 RGBA ImageReader with two
 * buffers; otherwise it comes from a SurfaceTexture. The holder reports a fixed 1280x720 frame and
 * ignores requests for size, format and keep-screen-on.
 */
package com.brasanex.dorvavel;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's video surface: Robolectric's SurfaceView holds none, where a device gives the player
 * one to draw its frames on.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    /**
     * One holder and surface per shadow, made when the shadow is built; every getHolder call
     * returns that same holder.
     */
    private final SurfaceHolder holder = new SurfaceHolder() {
        private final Surface surface = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE
                ? ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2).getSurface() : new Surface(new SurfaceTexture(false));

        // Callbacks are dropped, so this holder never calls surfaceCreated or surfaceChanged on
        // anything registered.
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        // No canvas is offered: drawing through either lockCanvas gets null.
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1280, 720);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
