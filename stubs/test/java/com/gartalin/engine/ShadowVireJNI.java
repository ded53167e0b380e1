/*
 * Stand-in for the native engine library libvle_wallpaper.so behind VireJNI (a renderer, not rebuilt):
 * a Robolectric shadow doing the plain work of its Java-facing parts. It keeps an event bus (native
 * listeners per subject, queued events, delivery to Java through slot 36 of the callback table), the
 * callback table handed over by passMethods, and the canvases registered, resized and unregistered by
 * id. Every other call is accepted. Each call is logged (calls(), and android.util.Log tag "VireJNI"), except the
 * per-frame render and updateEngine, which are counted (renders(id), updates()).
 */
package com.gartalin.engine;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.EngineStopTask;

/**
 * All state is static and guarded by one lock, so it carries over from test to test until reset()
 * clears it; reset first stops a running engine by posting an EngineStopTask and waiting up to two
 * seconds for its stop signal, then quits the looper. passMethods stores the table, whose slot 36
 * receiveEvents calls statically, and thirteen receivers for invokeSlot, which calls its method on
 * the last receiver that is an instance of the method's declaring class, else on null. An event
 * sent to a subject with no listener is dropped, and removing a subject's last listener drops its
 * queued events.
 */
@Implements(VireJNI.class)
public class ShadowVireJNI {

  private static final Object lock = new Object();
  private static final List<String> calls = new ArrayList<>();
  private static final Map<String, Integer> listenerCounts = new HashMap<>();
  private static final Map<String, Integer> maxEventCounts = new HashMap<>();
  private static final ArrayDeque<Object[]> queue = new ArrayDeque<>();
  private static final Map<Integer, int[]> canvases = new HashMap<>();
  private static Method[] methods = null;
  private static Object[] receivers = new Object[0];
  private static String[] initArgs = null;
  private static int nextTexture = 1;
  private static final Map<Integer, Integer> renders = new HashMap<>();
  private static int updates = 0;

  /**
   * Robolectric runs no resetter of a shadow listed in robolectric.properties: a test calls this first. As in a
   * new process, no engine runs: one an earlier test left is stopped, and the engine's static looper thread and
   * context are dropped.
   */
  public static void reset() {
    VireViewInterface.EngineLooperThread thread = ReflectionHelpers.getStaticField(VireViewInterface.class, "engineThread");
    if (thread != null && thread.isAlive()) {
      if (VireViewInterface.getEngine() != null) {
        thread.stopSignal.drainPermits();
        thread.pendingCount = 1;
        thread.handler.post(new EngineStopTask(thread));
        try {
          thread.stopSignal.tryAcquire(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
      }
      thread.handler.getLooper().quitSafely();
    }
    VireViewInterface.setEngine(null);
    ReflectionHelpers.setStaticField(VireViewInterface.class, "engineThread", null);
    ReflectionHelpers.setStaticField(VireViewInterface.class, "context", null);
    synchronized (lock) {
      calls.clear();
      listenerCounts.clear();
      maxEventCounts.clear();
      queue.clear();
      canvases.clear();
      methods = null;
      receivers = new Object[0];
      initArgs = null;
      nextTexture = 1;
      renders.clear();
      updates = 0;
    }
  }

  private static void log(String call) {
    synchronized (lock) {
      calls.add(call);
    }
    Log.d("VireJNI", call);
  }

  /** Every call received so far, oldest first, e.g. "sendEvent core.scene 42 {...}". */
  public static List<String> calls() {
    synchronized (lock) {
      return new ArrayList<>(calls);
    }
  }

  /** Width and height of a registered canvas, or null. */
  public static int[] canvas(int id) {
    synchronized (lock) {
      return canvases.get(id);
    }
  }

  public static int renders(int id) {
    synchronized (lock) {
      return renders.getOrDefault(id, 0);
    }
  }

  public static int updates() {
    synchronized (lock) {
      return updates;
    }
  }

  public static String[] initArgs() {
    return initArgs;
  }

  /** Calls a slot of the callback table the way the engine does, on the receiver passMethods gave. */
  public static Object invokeSlot(int slot, Object... args) throws Exception {
    Method method = methods[slot];
    Object target = null;
    for (Object receiver : receivers) {
      if (receiver != null && method.getDeclaringClass().isInstance(receiver)) {
        target = receiver;
      }
    }
    return method.invoke(target, args);
  }

  // Event bus

  @Implementation
  protected static void registerListener(String name) {
    log("registerListener " + name);
    synchronized (lock) {
      listenerCounts.merge(name, 1, Integer::sum);
    }
  }

  @Implementation
  protected static void unregisterListener(String name) {
    log("unregisterListener " + name);
    synchronized (lock) {
      Integer count = listenerCounts.get(name);
      if (count != null && count > 1) {
        listenerCounts.put(name, count - 1);
      } else {
        listenerCounts.remove(name);
        queue.removeIf(e -> name.equals(e[0]));
      }
    }
  }

  @Implementation
  protected static int getListenerCount(String name) {
    log("getListenerCount " + name);
    synchronized (lock) {
      return listenerCounts.getOrDefault(name, 0);
    }
  }

  @Implementation
  protected static int getEnabledListenerCount(String name) {
    log("getEnabledListenerCount " + name);
    synchronized (lock) {
      return listenerCounts.getOrDefault(name, 0);
    }
  }

  @Implementation
  protected static void setMaxEventCount(String name, int max) {
    log("setMaxEventCount " + name + " " + max);
    synchronized (lock) {
      maxEventCounts.put(name, max);
    }
  }

  @Implementation
  protected static int getEventCount(String name) {
    log("getEventCount " + name);
    synchronized (lock) {
      return (int) queue.stream().filter(e -> name.equals(e[0])).count();
    }
  }

  /** Queued only for a subject that has a listener; the oldest goes once the subject's maximum is reached. */
  @Implementation
  protected static boolean sendEvent(String name, int index, byte[] buffer, boolean sync) {
    log("sendEvent " + name + " " + index + " " + (buffer == null ? "" : new String(buffer)));
    synchronized (lock) {
      if (!listenerCounts.containsKey(name)) {
        return false;
      }
      Integer max = maxEventCounts.get(name);
      if (max != null && max > 0) {
        while (queue.stream().filter(e -> name.equals(e[0])).count() >= max) {
          for (java.util.Iterator<Object[]> it = queue.iterator(); it.hasNext(); ) {
            if (name.equals(it.next()[0])) {
              it.remove();
              break;
            }
          }
        }
      }
      queue.add(new Object[] {name, index, buffer});
      return true;
    }
  }

  /** Hands every queued event to Java through slot 36 (VireEventSystem.eventCallback). */
  @Implementation
  protected static void receiveEvents(boolean receive) throws Exception {
    List<Object[]> events;
    synchronized (lock) {
      if (queue.isEmpty()) {
        return;
      }
      events = new ArrayList<>(queue);
      queue.clear();
    }
    Method callback = (methods != null && methods[36] != null) ? methods[36]
        : VireEventSystem.class.getMethod("eventCallback", String.class, int.class, byte[].class);
    for (Object[] e : events) {
      log("receiveEvents " + e[0] + " " + e[1]);
      callback.invoke(null, e[0], e[1], e[2]);
    }
  }

  // Callback table and engine life

  @Implementation
  protected static void passMethods(Method[] table, Class[] params, com.gartalin.tools.VireSensors sensors,
      com.gartalin.tools.VireApps apps, com.gartalin.tools.VireContacts contacts, VireRenderer renderer,
      com.gartalin.service.VireBatteryStatus battery, com.gartalin.service.VirePhone phone,
      com.gartalin.service.VireWifi wifi, com.gartalin.service.VireBluetooth bluetooth,
      com.gartalin.tools.VireText text, com.gartalin.service.VirePictureLoader loader,
      com.gartalin.service.VirePreferencesProfileListener profileListener,
      com.gartalin.service.VireIconPackListener iconListener, com.gartalin.service.VireWeather weather) {
    log("passMethods " + table.length);
    synchronized (lock) {
      methods = table;
      receivers = new Object[] {sensors, apps, contacts, renderer, battery, phone, wifi, bluetooth, text, loader,
          profileListener, iconListener, weather};
    }
  }

  @Implementation
  protected static boolean init(String[] args) {
    log("init " + Arrays.toString(args));
    initArgs = args;
    return true;
  }

  @Implementation
  protected static void deinit() {
    log("deinit");
    synchronized (lock) {
      canvases.clear();
    }
  }

  // Canvases

  @Implementation
  protected static void registerCanvas(int canvasId, int width, int height, String config) {
    log("registerCanvas " + canvasId + " " + width + "x" + height);
    synchronized (lock) {
      canvases.put(canvasId, new int[] {width, height});
    }
  }

  @Implementation
  protected static void resizeCanvas(int canvasIndex, int width, int height) {
    log("resizeCanvas " + canvasIndex + " " + width + "x" + height);
    synchronized (lock) {
      if (canvases.containsKey(canvasIndex)) {
        canvases.put(canvasIndex, new int[] {width, height});
      }
    }
  }

  @Implementation
  protected static void unregisterCanvas(int canvasId) {
    log("unregisterCanvas " + canvasId);
    synchronized (lock) {
      canvases.remove(canvasId);
    }
  }

  @Implementation
  protected static void render(int canvasIndex) {
    synchronized (lock) {
      renders.merge(canvasIndex, 1, Integer::sum);
    }
  }

  // Everything else is accepted

  @Implementation
  protected static void bindToTarget(int target) {
    log("bindToTarget " + target);
  }

  @Implementation
  protected static int createTextureObject(int width, int height, int target, String config) {
    log("createTextureObject " + width + "x" + height + " " + target);
    synchronized (lock) {
      return nextTexture++;
    }
  }

  @Implementation
  protected static void resizeTextureObject(int textureIndex, int width, int height) {
    log("resizeTextureObject " + textureIndex + " " + width + "x" + height);
  }

  @Implementation
  protected static void deleteTexture(int textureIndex, int handle) {
    log("deleteTexture " + textureIndex);
  }

  @Implementation
  protected static void onPause() {
    log("onPause");
  }

  @Implementation
  protected static void onResume() {
    log("onResume");
  }

  @Implementation
  protected static void onCreate(boolean start) {
    log("onCreate " + start);
  }

  @Implementation
  protected static void onScreenState(int on) {
    log("onScreenState " + on);
  }

  @Implementation
  protected static void onDestroy() {
    log("onDestroy");
  }

  @Implementation
  protected static void killEngine() {
    log("killEngine");
  }

  @Implementation
  protected static void setApplicationData(int id, String[] data) {
    log("setApplicationData " + id + " " + Arrays.toString(data));
  }

  @Implementation
  protected static void setNewApplicationData(String[] data) {
    log("setNewApplicationData " + Arrays.toString(data));
  }

  @Implementation
  protected static void setContactData(int id, String[] data) {
    log("setContactData " + id + " " + Arrays.toString(data));
  }

  @Implementation
  protected static void setWidgetData(int id, String[] data) {
    log("setWidgetData " + id + " " + Arrays.toString(data));
  }

  @Implementation
  protected static void setShortcutData(int id, String[] data) {
    log("setShortcutData " + id + " " + Arrays.toString(data));
  }

  @Implementation
  protected static void locationSensor(double longitude, double latitude) {
    log("locationSensor " + longitude + " " + latitude);
  }

  @Implementation
  protected static void updateInfo(int index, String category, int what, float value) {
    log("updateInfo " + index + " " + category + " " + what + " " + value);
  }

  @Implementation
  protected static void eventSensors(int index, long timeStamp, float[] values) {
    log("eventSensors " + index + " " + Arrays.toString(values));
  }

  @Implementation
  protected static void eventTouchInput(int action, int index, int pointerCount, float positionX, float positionY,
      long timeStamp, int modifierKeys, MotionEvent event) {
    log("eventTouchInput " + action + " " + index + " " + positionX + "," + positionY);
  }

  @Implementation
  protected static void eventConfigurationChange(String category, String mapStr) {
    log("eventConfigurationChange " + category + " " + mapStr);
  }

  @Implementation
  protected static void updateEngine(long timeMs) {
    synchronized (lock) {
      updates++;
    }
  }

  @Implementation
  protected static void setRedColor(Bitmap b) {
    log("setRedColor " + (b == null ? "null" : Integer.toHexString(b.getPixel(0, 0))));
  }

  @Implementation
  protected static Bitmap applyFxToBitmap(String params, Bitmap b) {
    log("applyFxToBitmap " + params);
    return b;
  }

  @Implementation
  protected static void restartEngine(String[] params) {
    log("restartEngine " + Arrays.toString(params));
  }

  @Implementation
  protected static void pushProfilePoint(String tag) {
    log("pushProfilePoint " + tag);
  }

  @Implementation
  protected static void popProfilePoint(String tag) {
    log("popProfilePoint " + tag);
  }

  @Implementation
  protected static void bitmapToTexture(long textureId, Bitmap b) {
    log("bitmapToTexture " + textureId);
  }

  @Implementation
  protected static void wallPaperUpdated() {
    log("wallPaperUpdated");
  }

  @Implementation
  protected static void textureUpdated(int id) {
    log("textureUpdated " + id);
  }

  @Implementation
  protected static void renderTexture(int[] dim, int id, int type) {
    log("renderTexture " + id + " " + type);
  }

  @Implementation
  protected static void uploadBitmapToTexture(int index, Bitmap b) {
    log("uploadBitmapToTexture " + index);
  }

  @Implementation
  protected static boolean widgetTextureFromBMP(int index, Bitmap b, int[] pixels, int[] pix, String config, int width,
      int height) {
    log("widgetTextureFromBMP " + index + " " + width + "x" + height);
    return true;
  }
}
