/*
 * Robolectric shadows that let the app's screen capture run in tests. getMediaProjection returns a
 * real MediaProjection backed by a dynamic proxy of IMediaProjection whenever consent was granted.
 * The proxy keeps the callback passed to start and calls onStop on it when stop is called.
 * Creating a virtual display posts a solid blue fill of its surface to the main looper and then
 * runs the framework's own method. ShadowFrame supplies the single pixel plane that an ImageReader
 * image exposes for that frame.
 */
package com.mellevex.controlcenter;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * Stand-in for the system's screen capture, which Robolectric has no shadow of. A granted consent
 * gives a MediaProjection session; stopping it tells the app's MediaProjection.Callback. Each
 * virtual display made from it sends one frame of the screen, solid blue, into its surface.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // A denied result or missing data yields null, which is what the app receives when the
        // user declines.
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        // A one-element array because the lambda can capture only effectively final locals, yet it
        // must keep the callback that start receives.
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection session = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) callback[0] = (IMediaProjectionCallback) args[0];
                    // start must be called before stop, because stop delivers onStop to the
                    // callback that start stored.
                    if (method.getName().equals("stop")) callback[0].onStop();
                    Class<?> type = method.getReturnType();
                    // Every other proxied method answers a default for its return type: true for
                    // boolean, 0 for int, and null otherwise, including void.
                    return type == boolean.class ? true : type == int.class ? 0 : null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), session);
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @RealObject
        MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The fill is posted, so the frame is drawn only when the main looper is idled, after
            // the real display below has been created.
            new Handler(Looper.getMainLooper()).post(() -> {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.BLUE);
                surface.unlockCanvasAndPost(canvas);
            });
            // The @Direct reflector call runs the framework's own createVirtualDisplay and
            // bypasses this shadow, which would otherwise call itself.
            return reflector(Real.class, real).createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface Real {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** The frame's pixels: one RGBA_8888 plane, all blue. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Four bytes per pixel, as RGBA_8888 uses, so a 2 by 2 image needs 16 bytes.
            byte[] pixels = new byte[image.getWidth() * image.getHeight() * 4];
            // Starting at index 2 and stepping by 4 sets the blue and alpha bytes of each pixel to
            // 0xFF while red and green stay 0, which gives opaque blue.
            for (int i = 2; i < pixels.length; i += 4) pixels[i] = pixels[i + 1] = (byte) 0xFF;
            // The plane class is loaded by name and built reflectively from its image, a row
            // stride of width * 4, a pixel stride of 4 and the wrapped buffer.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane, from(image.getClass(), image),
                    from(int.class, image.getWidth() * 4), from(int.class, 4), from(ByteBuffer.class, ByteBuffer.wrap(pixels))));
            return planes;
        }
    }
}
