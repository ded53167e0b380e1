/*
 * Stand-in for the framework's EGL context class (the GPU is a device, not rebuilt): pure Java, on the test
 * classpath ahead of android-all, whose own class needs the native GL library. getGL() is a GL10 that draws
 * nothing and answers every query with zero.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
  long mEGLContext;
  private GL gl;

  public EGLContextImpl(long ctx) {
    mEGLContext = ctx;
  }

  @Override
  public synchronized GL getGL() {
    if (gl == null) {
      gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
          (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            return null;
          });
    }
    return gl;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(mEGLContext);
  }
}
