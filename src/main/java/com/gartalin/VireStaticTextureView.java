package com.gartalin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import java.lang.ref.WeakReference;

import app.ui.TextureServiceConnection;

/**
 * TextureView variant of the engine view. It binds the app's widget service while attached to a
 * window and keeps the connection state under its lock: 0 unbound, 1 binding, 2 connected.
 */
public class VireStaticTextureView extends TextureView {
  private final Object lock = new Object();
  private int state = 0;
  private boolean connected = false;
  private final TextureServiceConnection connection;

  /**
   * Lets the service connection reach the view without keeping it alive.
   */
  public static final class Holder {
    public final WeakReference<VireStaticTextureView> view;

    Holder(VireStaticTextureView view) {
      this.view = new WeakReference<VireStaticTextureView>(view);
    }
  }

  public VireStaticTextureView(Context context) {
    this(context, null);
  }

  public VireStaticTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    connection = new TextureServiceConnection(new Holder(this));
  }

  public static Object getLock(VireStaticTextureView view) {
    return view.lock;
  }

  public static void setState(VireStaticTextureView view, int state) {
    view.state = state;
  }

  public static void setConnected(VireStaticTextureView view, boolean connected) {
    view.connected = connected;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Intent intent = new Intent("com.gartalin.widget.IVireWidgetInterface");
    intent.setPackage(getContext().getPackageName());
    synchronized (lock) {
      connected = getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
      state = connected ? 1 : 0;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    synchronized (lock) {
      if (connected) {
        getContext().unbindService(connection);
      }
      connected = false;
      state = 0;
    }
    super.onDetachedFromWindow();
  }

  /**
   * The current content of the texture, for drawing without hardware acceleration; null while no
   * surface texture is available.
   */
  public Bitmap getHWBitmap() {
    return isAvailable() ? getBitmap() : null;
  }
}
