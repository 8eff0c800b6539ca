package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the device's EGL, ahead of android-all on the test class path: Robolectric
 * leaves javax.* to the plain class loader, where the real EGL needs the device's native library.
 * Every EGL call succeeds; the GPU's limits come from ShadowGpu.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
