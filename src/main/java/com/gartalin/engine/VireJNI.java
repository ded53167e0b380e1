/*
 * Declares the Java side of the engine's native bridge. Almost every member is a static native
 * method with no Java body, so each call goes straight into native code, and calling one before
 * its library is loaded fails with UnsatisfiedLinkError. The calls cover engine lifecycle, canvas
 * registration, textures and bitmaps, events and listeners, sensor and touch input, and app,
 * contact, widget and shortcut data. The only Java code is three int constants and a
 * createTextureObject overload with no config.
 */
package com.gartalin.engine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.gartalin.service.VireBatteryStatus;
import com.gartalin.service.VireBluetooth;
import com.gartalin.service.VireIconPackListener;
import com.gartalin.service.VirePhone;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.service.VireWeather;
import com.gartalin.service.VireWifi;
import com.gartalin.tools.VireApps;
import com.gartalin.tools.VireContacts;
import com.gartalin.tools.VireSensors;
import com.gartalin.tools.VireText;

import java.lang.reflect.Method;

public class VireJNI {

  /**
   * Public index values 0, 1 and 2 for callers to pass where one of these data kinds is expected;
   * nothing in this class reads them.
   */
  public static final int VIRE_DATA_UNREAD_SMS = 0;
  public static final int VIRE_DATA_UNREAD_EMAIL = 1;
  public static final int VIRE_DATA_MISSED_CALLS = 2;

  public static int createTextureObject(int width, int height, int handle) {
    // Forwards handle as the target argument with a null config, so callers without a config
    // string need not pass one.
    return createTextureObject(width, height, handle, null);
  }

  public static native void bindToTarget(int target);

  public static native int createTextureObject(int width, int height, int target, String config);

  public static native void resizeTextureObject(int textureIndex, int width, int height);

  public static native void deleteTexture(int textureIndex, int handle);

  public static native boolean init(String[] args);

  public static native void deinit();

  public static native void render(int canvasIndex);

  public static native void resizeCanvas(int canvasIndex, int width, int height);

  /**
   * VireGLSurfaceTexture calls this on its first valid bind with the canvas size and JSON config,
   * and calls unregisterCanvas from setDestroyed.
   */
  public static native void registerCanvas(int canvasId, int width, int height, String config);

  public static native void unregisterCanvas(int canvasId);

  public static native boolean sendEvent(String name, int index, byte[] buffer, boolean sync);

  public static native int getEnabledListenerCount(String name);

  public static native int getEventCount(String name);

  public static native int getListenerCount(String name);

  public static native void registerListener(String name);

  public static native void setMaxEventCount(String name, int max);

  public static native void onPause();

  public static native void onResume();

  public static native void onCreate(boolean start);

  public static native void onScreenState(int on);

  public static native void receiveEvents(boolean receive);

  public static native void onDestroy();

  public static native void killEngine();

  public static native void unregisterListener(String name);

  public static native void setApplicationData(int id, String[] data);

  public static native void setNewApplicationData(String[] data);

  public static native void setContactData(int id, String[] data);

  public static native void setWidgetData(int id, String[] data);

  public static native void setShortcutData(int id, String[] data);

  /**
   * Hands native code the reflected Method objects and their parameter classes together with all
   * the service and tool objects in a single call.
   */
  public static native void passMethods(Method[] methods, Class[] params, VireSensors vireSensors, VireApps vireApps, VireContacts vireContacts,
      VireRenderer vireRenderer, VireBatteryStatus vireBatteryStatus, VirePhone virePhone, VireWifi vireWifi,
      VireBluetooth vireBluetooth, VireText vireText, VirePictureLoader loader, VirePreferencesProfileListener profileListener, VireIconPackListener iconListener,
      VireWeather weather);

  public static native void locationSensor(double longitude, double latitude);

  public static native void updateInfo(int index, String category, int what, float value);

  public static native void eventSensors(int index, long timeStamp, float[] values);

  /**
   * Touch input goes as separate fields for action, pointer, position, time and modifier keys,
   * plus the original MotionEvent.
   */
  public static native void eventTouchInput(int action, int index, int pointerCount, float positionX,
      float positionY, long timeStamp, int modifierKeys, MotionEvent event);

  public static native void eventConfigurationChange(String category, String mapStr);

  public static native void updateEngine(long timeMs);

  public static native void setRedColor(Bitmap b);

  public static native Bitmap applyFxToBitmap(String params, Bitmap b);

  public static native void restartEngine(String[] params);

  public static native void pushProfilePoint(String tag);

  public static native void popProfilePoint(String tag);

  /**
   * Takes the texture id as a long, while the other texture calls here use int indexes.
   */
  public static native void bitmapToTexture(long textureId, Bitmap b);

  public static native void wallPaperUpdated();

  public static native void textureUpdated(int id);

  public static native void renderTexture(int[] dim, int id, int type);

  public static native void uploadBitmapToTexture(int index, Bitmap b);

  /**
   * Unlike uploadBitmapToTexture, this one also takes two caller-supplied int arrays, a config
   * string and an explicit size, and returns a boolean.
   */
  public static native boolean widgetTextureFromBMP(int index, Bitmap b, int pixels[], int pix[], String config, int width, int height);

}
