/*
 * Exercises the widget service and the remote event service, which work with a single shared
 * engine. Services are bound by intent action through Robolectric and driven through their AIDL
 * stubs. The tests then check the ShadowVireJNI log, listener callbacks and stored widget
 * preferences. Bound service controllers are kept newest first, so stopServices destroys them in
 * reverse binding order. The engine log is reset before and after every test. The got list
 * collects strings from listeners that may run on other threads, which is why it is synchronized
 * and why checks on it are awaited.
 */
package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.gartalin.widget.IVireWidgetCallbackInterface;
import com.gartalin.widget.IVireWidgetInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VireGLEngineTest {
  /**
   * Name of the shared preferences file that holds widget settings, read here under keys such as
   * p:c:-2.
   */
  private static final String PREFS = "com.gartalin.vire_life_engine.widget_prefs";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ServiceController<?>> services = new ArrayList<>();
  private final List<String> got = Collections.synchronizedList(new ArrayList<>());

  /** Binds a service by its action the way a client does. */
  private IBinder bind(Class<? extends Service> cls, String action) {
    Intent intent = new Intent(action).setPackage(app.getPackageName());
    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
    services.add(0, controller);
    // Registers this service's own onBind binder with the shadow application for this intent. This
    // lets bindService connect the client below to it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
        controller.get().onBind(intent));
    IBinder[] bound = new IBinder[1];
    app.bindService(intent, new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) { bound[0] = service; }
      @Override public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    // The connection callback is posted to the main looper. Idling runs onServiceConnected before
    // bound[0] is read; without it the method would return null.
    shadowOf(Looper.getMainLooper()).idle();
    return bound[0];
  }

  private IVireWidgetInterface widgetService() {
    return IVireWidgetInterface.Stub.asInterface(bind(VireViewInterface.class, "com.gartalin.widget.IVireWidgetInterface"));
  }

  private static IVireWidgetCallbackInterface client() {
    return new IVireWidgetCallbackInterface.Stub() {
      @Override public boolean isAlive() { return true; }
    };
  }

  private VireEventListener listener(String name) {
    return new VireEventListener() {
      @Override public void onIgnore(String subject) {}
      @Override public void onListening(String subject) { got.add(name + ":listening"); }
      @Override public void onEvent(String subject, VireEvent event) { got.add(name + ":" + new String(event.data)); }
    };
  }

  /**
   * Polls up to 500 times at 10 ms intervals, about five seconds, and then asserts. A condition
   * that never turns true fails the test instead of hanging it.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static boolean called(String call) {
    return ShadowVireJNI.calls().contains(call);
  }

  @Before
  public void resetEngine() {
    ShadowVireJNI.reset();
  }

  @After
  public void stopServices() {
    for (ServiceController<?> controller : services) {
      controller.destroy();
    }
    ShadowVireJNI.reset();
  }

  /**
   * Two clients get consecutive surface ids, 42 then 43, from one engine that is initialised once.
   * Preferences stored under p:c:-2 feed the engine's init arguments, and the package is written
   * back into them. Removing one surface keeps the engine, while destroying the service clears it
   * and logs deinit.
   */
  @Test
  public void clientsGetSurfaceIdsAndShareOneEngineThatStopsWithTheLast() throws Exception {
    SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
    prefs.edit().putString("p:c:-2", "{\"stored\":\"1\"}").commit();
    IVireWidgetInterface view = widgetService();

    assertEquals(42, view.initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client()));
    VireGLEngine engine = VireViewInterface.getEngine();
    assertEquals(43, view.initializeEngine("{\"package\":\"p\",\"class\":\"d\"}", client()));

    assertSame(engine, VireViewInterface.getEngine());
    // Exactly one init in the log proves the second client reused the running engine.
    assertEquals(1, ShadowVireJNI.calls().stream().filter(c -> c.startsWith("init ")).count());
    assertTrue(Arrays.asList(ShadowVireJNI.initArgs()).contains("stored"));
    assertEquals("p", new JSONObject(prefs.getString("p:c:-2", null)).getString("package"));

    view.removeSurface(42);
    assertSame(engine, VireViewInterface.getEngine());
    // The controllers are destroyed here and the list is cleared, so stopServices does not destroy
    // them a second time.
    services.forEach(ServiceController::destroy);
    services.clear();
    assertNull(VireViewInterface.getEngine());
    assertTrue(called("deinit"));
  }

  @Test
  public void surfaceCallsReachTheCanvas() throws Exception {
    IVireWidgetInterface view = widgetService();
    int id = view.initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    Surface surface = new Surface(new SurfaceTexture(0));

    view.setSurface(id, surface, 320, 470);
    view.setVisibility(id, true);
    // The size is polled rather than checked at once, so a canvas registered after setSurface and
    // setVisibility return still passes.
    await(() -> Arrays.equals(new int[] {320, 470}, ShadowVireJNI.canvas(id)));
    view.setSurface(id, surface, 200, 100);
    await(() -> called("resizeCanvas 42 200x100"));
    // The render count is taken before requestFrame, so the await needs a frame drawn after the
    // request and not one already counted.
    int renders = ShadowVireJNI.renders(id);
    view.requestFrame(id);
    await(() -> ShadowVireJNI.renders(id) > renders);
    // The bitmap follows the latest surface size, 200 wide rather than the first 320.
    assertEquals(200, view.getHWBitmap(id).getWidth());

    view.setGlobalOffset(id, 5, 6, true);
    view.setFocus(id, true);
    // Offset and focus changes reach the engine as core.scene actions with the surface id as their
    // first argument. Turning visibility off and on also logs onPause and onResume.
    assertTrue(called("sendEvent core.scene 42 { \"action\": \"_global_offset_changed\", \"arguments\": [42, 5, 6, true ]}"));
    assertTrue(called("sendEvent core.scene 42 { \"action\": \"_focus_changed\", \"arguments\": [42, true ]}"));
    view.setVisibility(id, false);
    assertTrue(called("sendEvent core.scene 42 { \"action\": \"_running_state_changed\", \"arguments\": [42, false ]}"));
    assertTrue(called("onPause"));
    view.setVisibility(id, true);
    assertTrue(called("sendEvent core.scene 42 { \"action\": \"_running_state_changed\", \"arguments\": [42, true ]}"));
    assertTrue(called("onResume"));

    view.removeSurface(id);
    assertTrue(called("unregisterCanvas 42"));
    assertNull(ShadowVireJNI.canvas(id));
  }

  @Test
  public void eventsReachEveryJavaListenerAndWidgetPreferencesAreStored() throws Exception {
    IVireWidgetInterface view = widgetService();
    view.initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    VireEventSystem.registerListener("test.subject", listener("a"));
    VireViewInterface.getEngine().addListenerForRenderer("test.subject", listener("b"));
    await(() -> got.contains("b:listening"));

    VireEventSystem.sendEvent("test.subject", 42, "from java");
    await(() -> got.contains("a:from java") && got.contains("b:from java"));
    // Slot 36 delivers an engine-side event with subject, type 7 and data. Both listeners must
    // have it as soon as invokeSlot returns, so no await is used.
    ShadowVireJNI.invokeSlot(36, "test.subject", 7, "from engine".getBytes());
    assertTrue(got.contains("a:from engine") && got.contains("b:from engine"));

    // params is a JSON string inside the JSON payload, hence the doubled escaping. Once stored, a
    // later initializeEngine with initial_init false returns priority 7 through
    // getUIHierarchyJSON.
    VireEventSystem.sendEvent("vire.widget_preferences", 42, "{\"package\":\"p\",\"class\":\"c\",\"params\":\"{\\\"priority\\\":7}\"}");
    SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
    await(() -> prefs.getString("p:c:-2", "").contains("\"priority\":7"));
    int id = view.initializeEngine("{\"package\":\"p\",\"class\":\"c\",\"initial_init\":false}", client());
    assertEquals(7, new JSONObject(view.getUIHierarchyJSON(id)).getInt("priority"));
  }

  /**
   * A listener that unregisters itself inside onEvent must not make the dispatch skip the listener
   * registered after it.
   */
  @Test
  public void aListenerLeavingInsideOnEventLetsTheNextOneReceiveIt() throws Exception {
    widgetService().initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    VireEventSystem.registerListener("test.subject", new VireEventListener() {
      @Override public void onIgnore(String subject) {}
      @Override public void onListening(String subject) {}
      @Override public void onEvent(String subject, VireEvent event) { VireEventSystem.unregisterListener(subject, this); }
    });
    VireEventSystem.registerListener("test.subject", listener("b"));
    ShadowVireJNI.invokeSlot(36, "test.subject", 7, "once".getBytes());
    assertTrue(got.contains("b:once"));
  }

  @Test
  public void anInterruptedCallerStillHoldsTheEngineLock() throws Exception {
    IVireWidgetInterface view = widgetService();
    int id = view.initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    // requestFrame runs with the interrupt flag set. Thread.interrupted() then checks that the
    // flag survived and clears it, so later tests do not start interrupted.
    Thread.currentThread().interrupt();
    view.requestFrame(id);
    assertTrue(Thread.interrupted());
  }

  @Test
  public void eventServiceClientListensAndSends() throws Exception {
    widgetService().initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    IVireEventSystemInterface events =
        IVireEventSystemInterface.Stub.asInterface(bind(VireRemoteEventSystem.class, "com.gartalin.engine.IVireEventSystemInterface"));

    events.registerListener("test.remote", new IVireEventListener.Stub() {
      @Override public void receiveEvent(String name, int type, byte[] data) { got.add(name + ":" + new String(data)); }
    });
    // A registration made through the remote service reaches the Java event system later, so the
    // count is awaited before sending. Sending through the remote service must log the event with
    // its type 14.
    await(() -> VireEventSystem.getListenerCount("test.remote") == 1);
    VireEventSystem.sendEvent("test.remote", 42, "ping");
    await(() -> got.contains("test.remote:ping"));

    events.sendEvent("core.key", 14, "key".getBytes());
    assertTrue(called("sendEvent core.key 14 key"));
  }

  @Test
  public void eventServiceClientThatLeavesAtOnceIsNotRegisteredLater() throws Exception {
    widgetService().initializeEngine("{\"package\":\"p\",\"class\":\"c\"}", client());
    IVireEventSystemInterface events =
        IVireEventSystemInterface.Stub.asInterface(bind(VireRemoteEventSystem.class, "com.gartalin.engine.IVireEventSystemInterface"));
    IVireEventListener client = new IVireEventListener.Stub() {
      @Override public void receiveEvent(String name, int type, byte[] data) {}
    };
    // Registering and then unregistering right away must cancel out. The registration on
    // test.other is awaited as a marker before the count for test.remote is read.
    events.registerListener("test.remote", client);
    events.unregisterListener("test.remote", client);
    events.registerListener("test.other", client);
    await(() -> VireEventSystem.getListenerCount("test.other") == 1);
    assertEquals(0, VireEventSystem.getListenerCount("test.remote"));
  }
}
