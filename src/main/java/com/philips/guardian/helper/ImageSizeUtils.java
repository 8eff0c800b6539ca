/*
 * Chooses bitmap down-sampling factors and display scales for large images. computeImageSampleSize
 * takes the larger integer source-to-request ratio and then raises it until both edges fit the
 * device's GL_MAX_TEXTURE_SIZE, which maxBitmapSize reads by briefly creating an offscreen EGL
 * context. The other two public methods are plain arithmetic on the given sizes.
 */
package com.philips.guardian.helper;

import android.opengl.EGL14;
import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class ImageSizeUtils {

    /*
     * Implementation of computing appropriate sample size according to screen size.
     */

    public static int computeImageSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        // Integer division truncates, and a zero reqWidth or reqHeight throws ArithmeticException;
        // 4000x3000 requested at 1000x1000 gives ratios 4 and 3, so the sample size is 4.
        int widthRatio = srcWidth / reqWidth;
        int heightRatio = srcHeight / reqHeight;
        int inSampleSize = Math.max(widthRatio, heightRatio);
        // Sample size is at least 1
        inSampleSize = inSampleSize < 1 ? 1 : inSampleSize;
        inSampleSize = ImageSizeUtils.considerMaxTextureSize(srcWidth, srcHeight, inSampleSize);
        return inSampleSize;
    }

    /**
     * Each loop test calls maxBitmapSize up to twice, setting up and tearing down an EGL context
     * each time; an 8000-pixel edge at sample size 1 with a limit of 4096 stops at 2, since 8000 /
     * 2 = 4000.
     */
    private static int considerMaxTextureSize(int srcWidth, int srcHeight, int sampleSize) {
        // Increase the sample size until both sampled edges fit within the
        // maximum texture size supported by the device.
        while (
                srcWidth / sampleSize > maxBitmapSize() ||
                        srcHeight / sampleSize > maxBitmapSize()
                ) {
            sampleSize++;
        }
        return sampleSize;
    }

    public static int maxBitmapSize() {
        int[] maxSize = new int[1];

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        // The display must be initialized before a config can be chosen, and eglTerminate at the
        // end releases it again.
        egl.eglInitialize(dpy, vers);

        int[] configAttr = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);
        EGLConfig config = configs[0];

        int[] surfAttr = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };

        EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);

        int[] ctxAttrib = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
                EGL10.EGL_NONE
        };

        // A GLES 1 context on a 64x64 pbuffer is enough, because the query only needs some context
        // current on this thread.
        EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);
        egl.eglMakeCurrent(dpy, surf, surf, ctx);
        // glGetIntegerv reads from the context current on the calling thread, so it must follow
        // eglMakeCurrent.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // The context is released from the thread before it and the surface are destroyed.
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(dpy, surf);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);

        return maxSize[0];
    }

    /**
     * Unlike computeImageSampleSize this rounds up and ignores the texture limit; 1000x500 with
     * target 300 gives ceil(3.33) = 4 and ceil(1.67) = 2, so the result is 4.
     */
    public static int computeMinImageSampleSize(int srcWidth, int srcHeight, int targetSize) {
        float size = targetSize;
        // Smallest sample size that brings both edges within the target size
        return Math.max((int) Math.ceil(srcWidth / size), (int) Math.ceil(srcHeight / size));
    }

    public static float computeImageScale(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {

        float widthRatio = (float) srcWidth / targetWidth;
        float heightRatio = (float) srcHeight / targetHeight;
        // Shrink the target box to the aspect ratio of the source
        if (widthRatio >= heightRatio)
            targetHeight = (int) (srcHeight / widthRatio);
        else
            targetWidth = (int) (srcWidth / heightRatio);

        // When the fitted box is not smaller than the source in both edges the result is 1, so
        // this never enlarges an image.
        if (targetWidth < srcWidth && targetHeight < srcHeight) {
            return targetWidth / (float) srcWidth;
        } else {
            return 1f;
        }
    }
}
