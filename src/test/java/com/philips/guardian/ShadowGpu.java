package com.philips.guardian;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GPU, which Robolectric lacks: GLES reports the maximum texture size of
 * a common phone GPU (read by helper/ImageSizeUtils).
 */
@Implements(GLES10.class)
public class ShadowGpu {

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        params[offset] = name == GLES10.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    }
}
