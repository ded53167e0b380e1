/*
 * Renders an engine-drawn surface inside a view and keeps that engine in step with the view's
 * life. The constructor builds a JSON parameter string from defaults and vire_-prefixed
 * attributes, then binds a widget service, an event service and an optional configured service,
 * backing off when binds repeat quickly. After an engine is supplied through the static setters,
 * onAttachedToWindow initializes it, and surfaceChanged or applyPendingSurface hands it the
 * SurfaceHolder and starts a Choreographer-driven alpha fade-in. A pre-draw listener sends
 * visibility, global offset and a pre-draw call each pass; touches and accessibility queries also
 * go to the engine. Detach or finalization unbinds everything, and most state is guarded by the
 * shared lock object.
 */
package com.gartalin;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.gartalin.app_widget.IVireServiceCallback;
import com.gartalin.engine.VireViewInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import app.ui.EngineCallback;
import app.ui.EventServiceConnection;
import app.ui.SurfaceServiceConnection;
import app.ui.SurfaceStartTask;
import app.ui.TextureOverlayLayout;
import app.ui.ViewServiceConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VireStaticSurfaceView extends SurfaceView implements Choreographer.FrameCallback, SurfaceHolder.Callback {
  /**
   * Static, so every instance overwrites it in its constructor with its context's package name; it
   * is the package for the widget and event intents and the first package looked up before
   * binding.
   */
  private static String hostPackage = "this is not set";

  /**
   * Byte table read by decodeString; some entries are also passed as that method's arguments at
   * the call sites.
   */
  private static final byte[] encodedTable = {113, 49, 122, 98, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23,
          46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4,
          10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 0, 17, -34, 19, 4, 10, -8, 8, 0, -26, 39, -6, 11, 0, 17, -34, 19,
          4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15};

  /**
   * Set in surfaceChanged and cleared in surfaceDestroyed; while null, applyPendingSurface,
   * getUiHierarchyJson and the pre-draw offset update do nothing.
   */
  private SurfaceHolder surfaceHolder = null;
  private Context context = null;
  /**
   * Null until setEngine is called and again after a release; calls on it are wrapped so their
   * exceptions are dropped.
   */
  private VireViewInterface engine = null;
  private IVireServiceCallback serviceCallback = null;

  /**
   * Holds the three connection objects passed to bindService and unbindService, so each bind and
   * unbind uses the same instance.
   */
  private final ConnectionHolder connections;
  /**
   * Engine surface id from initializeEngine; -1 means no surface, including when initialization
   * threw.
   */
  private int surfaceId = -1;
  /**
   * Serialized paramsJson sent to engine.initializeEngine; it is rebuilt whenever paramsJson gains
   * a key.
   */
  private String engineParams = "";

  /**
   * Last size from surfaceChanged, kept so a deferred applyPendingSurface passes the same size; -1
   * until the first change.
   */
  private int surfaceWidth = -1;
  private int surfaceHeight = -1;

  // state flags
  private boolean pendingSurfaceUpdate = false; // true when we need to pass a new surface setting to the engine
  /**
   * Only onAttachedToWindow acts on it, and it is cleared there whether or not an engine existed,
   * so on-attach initialization happens at most once per construction.
   */
  private boolean needsEngineInit = true; // true when we have not yet initialized the engine
  private boolean restoreVisibility = false; // true when we need to restore visible wanted on reattach

  // fading
  private boolean visible;
  private boolean visibleWanted;
  private boolean needsFadeReset;
  private boolean fading;
  private float fadeDuration;
  /**
   * Number of fade callbacks that only request a frame before the alpha ramp begins.
   */
  private int framesToSkip;
  private int framesRemaining;
  private long frameStartNanos; // first animation frame; 0 means to use the first doFrame() time

  // preDraw
  private final boolean initialized;
  private boolean preDrawRegistered;
  private PreDrawListener preDrawListener;
  /**
   * Last value from onVisibilityChanged; the pre-draw listener treats anything but VISIBLE as
   * hidden.
   */
  private int windowVisibility;
  /**
   * Reused output objects for getGlobalVisibleRect so each pre-draw pass allocates nothing.
   */
  private Rect visibleRect;
  private Point visibleOffset;
  /**
   * Last offset sent to the engine; a pass with the same offset sends nothing.
   */
  private int globalOffsetX;
  private int globalOffsetY;
  private boolean offsetDirty; // passed to the engine with the next global offset

  private Choreographer choreographer;
  private boolean frameCallbackPosted;

  /**
   * True until the first initializeEngine call returns normally; mirrored into the initial_init
   * parameter.
   */
  private boolean firstInit;
  private JSONObject paramsJson;
  /**
   * Bind states: 0 not bound, 1 bindService accepted; 2 is only set through the static setters and
   * is treated as connected by the rebind and release code.
   */
  private int widgetBindState;
  private int eventBindState;
  private int configBindState;
  /**
   * Taken from the service and package parameters; null serviceAction skips the configured
   * service.
   */
  private String serviceAction;
  private String servicePackage;

  private Object lock;

  private int lifecycleState; // 0: initial, 1: attached, 2: detached, 3: released
  /**
   * Set only by finalize, after which connectServices returns at once.
   */
  private boolean released;

  // retry and backoff state for binding the services
  private int bindAttempts;
  private long retryDelay;
  /**
   * System.nanoTime of the last unforced attempt that started a new burst; -1 before any.
   */
  private long lastBindTime;
  /**
   * True while a retry task is posted; connectServices refuses to run until clearRetryPending
   * resets it.
   */
  private boolean retryPending;

  /**
   * Decides in onAttachedToWindow whether gestures may stop the parent host from intercepting
   * touches.
   */
  private boolean touchEnabledForHost;
  private GestureDetector gestureDetector;
  private TextureOverlayLayout parentHost;
  // when this flag is true, we do nothing with the touch event
  private final boolean touchDisabled;

  /**
   * Static accessors let helper classes read and change private state.
   */
  public static boolean getRestoreVisibility(VireStaticSurfaceView view) {
    return view.restoreVisibility;
  }

  public static boolean getVisibleWanted(VireStaticSurfaceView view) {
    return view.visibleWanted;
  }

  public static void markPendingSurfaceUpdate(VireStaticSurfaceView view) {
    view.pendingSurfaceUpdate = true;
  }

  public static boolean getVisible(VireStaticSurfaceView view) {
    return view.visible;
  }

  public static void setConfigBindState(VireStaticSurfaceView view, int state) {
    view.configBindState = state;
  }

  public static void applyPendingSurfaceOf(VireStaticSurfaceView view) {
    view.applyPendingSurface();
  }

  public static void connectServicesOf(VireStaticSurfaceView view, boolean force) {
    view.connectServices(force);
  }

  public static int initializeEngineOf(VireStaticSurfaceView view) {
    return view.initializeEngine();
  }

  public static void setEventBindState(VireStaticSurfaceView view, int state) {
    view.eventBindState = state;
  }

  public static void setVisibleWanted(VireStaticSurfaceView view, boolean wanted) {
    view.visibleWanted = wanted;
  }

  public static IVireServiceCallback getServiceCallback(VireStaticSurfaceView view) {
    return view.serviceCallback;
  }

  public static void setSurfaceId(VireStaticSurfaceView view, int surfaceId) {
    view.surfaceId = surfaceId;
  }

  public static boolean getNeedsEngineInit(VireStaticSurfaceView view) {
    return view.needsEngineInit;
  }

  public static void setRestoreVisibility(VireStaticSurfaceView view, boolean restore) {
    view.restoreVisibility = restore;
  }

  public static void clearRetryPending(VireStaticSurfaceView view) {
    view.retryPending = false;
  }

  public static void setWidgetBindState(VireStaticSurfaceView view, int state) {
    view.widgetBindState = state;
  }

  public static void setServiceCallback(VireStaticSurfaceView view, IVireServiceCallback callback) {
    view.serviceCallback = callback;
  }

  public static void setEngine(VireStaticSurfaceView view, VireViewInterface engine) {
    view.engine = engine;
  }

  public static Object getLock(VireStaticSurfaceView view) {
    return view.lock;
  }

  public static void setVisibleOf(VireStaticSurfaceView view, boolean newVisible) {
    view.setVisible(newVisible);
  }


  /**
   * Exposes the engine's UI hierarchy JSON as virtual accessibility nodes whose ids are the JSON
   * object's keys.
   */
  final class NodeProvider extends AccessibilityNodeProvider {
    /**
     * Byte table read by decodeClassName.
     */
    private static final byte[] encodedName = {121, -88, -56, -106, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17,
            -14, 62, -29, -52, -7, -14, 7, -27, -4};

    private VireStaticSurfaceView outerView;
    /**
     * Hierarchy parsed on the last host-node request; virtual-node lookups read it, so the host
     * node must be built first or the lookup meets a null tree.
     */
    private JSONObject nodeTree = null;

    private NodeProvider() {
      this.outerView = VireStaticSurfaceView.this;
    }

    /**
     * Builds either the host node, which refreshes nodeTree and adds virtual child 0 as the
     * hierarchy root, or one virtual node from its JSON entry.
     */
    @Override
    @SuppressLint("NewApi")
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int nodeId) {
      try {
        JSONObject jNode;
        AccessibilityNodeInfo nodeInfo = null;
        try {
          // Building the host node refreshes nodeTree, and its virtual child 0 is the root of the
          // engine's hierarchy.
          if (nodeId == HOST_VIEW_ID) { // the host view itself
            String jsonString = outerView.getUiHierarchyJson();
            nodeInfo = AccessibilityNodeInfo.obtain(outerView);
            outerView.onInitializeAccessibilityNodeInfo(nodeInfo);
            if (jsonString != null) {
              nodeTree = new JSONObject(outerView.getUiHierarchyJson());
              nodeInfo.addChild(outerView, 0);
            } else {
              nodeTree = new JSONObject(); // create an empty object if couldn't get as expected
            }
          } else { // a virtual child node
            // Ids are looked up as string keys, e.g. id 5 reads nodeTree["5"]; an entry needs
            // bounds and class_name and may carry unique_id, description and children.
            jNode = nodeTree.getJSONObject(String.valueOf(nodeId));
            if (jNode == null) {
              return null;
            }
            // the bounds of current node
            JSONObject jBoundNode = jNode.getJSONObject("bounds");
            Rect nodeRect = new Rect();
            nodeRect.left = jBoundNode.getInt("left");
            nodeRect.top = jBoundNode.getInt("top");
            nodeRect.right = jBoundNode.getInt("right");
            nodeRect.bottom = jBoundNode.getInt("bottom");
            String class_name = jNode.getString("class_name");
            String uniqueId = jNode.optString("unique_id");
            JSONArray childrenArray = jNode.optJSONArray("children");
            String description = jNode.optString("description");

            // Prints the unique id of nodes with these two class names to standard output.
            if (class_name.equals("FlippableIcon") || class_name.equals("FlippableFolder")) {
              System.out.println("uniqueId=" + uniqueId);
            }
            nodeInfo = AccessibilityNodeInfo.obtain();
            CharSequence packageName;
            try {
              Context varContext = outerView.getContext();
              // Calls getPackageName on the view's context through reflection on a class named by
              // decodeClassName; the invoked method's own exception is rethrown as its cause.
              packageName = (CharSequence) Class.forName(decodeClassName()).getMethod("getPackageName")
                      .invoke(varContext);
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            nodeInfo.setPackageName(packageName);
            nodeInfo.setClassName(class_name); // the class name
            nodeInfo.setSource(outerView, nodeId);
            nodeInfo.setBoundsInScreen(nodeRect); // the bounds of current node
            nodeInfo.setParent(outerView); // the parent is our view
            // The node's text is its unique id, not its description, which goes to the content
            // description only when non-empty.
            nodeInfo.setText(uniqueId);
            if (!description.isEmpty()) {
              nodeInfo.setContentDescription(description);
            }
            if (childrenArray != null) {
              for (int childIndex = 0; childIndex < childrenArray.length(); childIndex++) {
                // Child ids are strings parsed to ints; a non-numeric id throws
                // NumberFormatException, which escapes the JSON handler and is rethrown unchecked.
                int id = Integer.parseInt(childrenArray.getString(childIndex));
                nodeInfo.addChild(outerView, id); // add the child
              }
            }
          }
          nodeInfo.setVisibleToUser(true);
        } catch (JSONException e) {
          // On a JSON error the node built so far is returned, possibly null or without
          // setVisibleToUser.
          e.printStackTrace();
        }
        return nodeInfo;
      } catch (Throwable thrown) {
        // Rethrows checked exceptions from the reflective calls without declaring them.
        throw rethrow(thrown);
      }
    }

    /**
     * Builds 23 bytes: the first is 97, and each next one subtracts the current table entry and 8
     * from the previous, starting at encodedName[4]; the zero high byte makes each byte one char.
     */
    private static String decodeClassName() {
      int index = 0;
      byte[] table = encodedName;
      int key = 97;
      int tableIndex = 4;
      byte[] chars = new byte[23];
      if (table == null) {
        key = 97 - 22 - 8;
        tableIndex++;
      }
      while (true) {
        chars[index] = (byte) key;
        if (index++ == 22) {
          return new String(chars, 0);
        }
        key = key - table[tableIndex] - 8;
        tableIndex++;
      }
    }
  }

  /**
   * Groups one connection per service; the connections reach the view only through the weak
   * reference, so a live binding does not keep the view reachable.
   */
  public static final class ConnectionHolder {
    public ViewServiceConnection serviceConnection;
    public EventServiceConnection eventConnection;
    public SurfaceServiceConnection configConnection;
    public WeakReference<VireStaticSurfaceView> viewRef;

    ConnectionHolder(VireStaticSurfaceView view) {
      this.serviceConnection = new ViewServiceConnection(this);
      this.eventConnection = new EventServiceConnection(this);
      this.configConnection = new SurfaceServiceConnection(this);
      this.viewRef = new WeakReference<>(view);
    }
  }

  /**
   * Initializes the widget, sets required flags and registers listeners.
   * @param parentContext The context
   */
  public VireStaticSurfaceView(Context parentContext, AttributeSet attrs, int val) throws Throwable {
    // Runs the superclass constructor first so getHolder, getContext and the view tree observer
    // are usable below.
    super(parentContext, attrs, val);

    initialized = true;

    // state flags
    needsFadeReset = true;
    fading = false;
    framesRemaining = 0;
    visible = true;
    globalOffsetX = 0;
    globalOffsetY = 0;
    offsetDirty = true;
    windowVisibility = View.VISIBLE;
    visibleWanted = false;
    preDrawRegistered = false;
    firstInit = true;
    widgetBindState = 0;
    eventBindState = 0;
    configBindState = 0;
    serviceAction = null;
    servicePackage = null;
    released = false;
    visibleRect = new Rect();
    visibleOffset = new Point();
    choreographer = null;
    frameCallbackPosted = false;
    touchEnabledForHost = false;
    parentHost = null;

    paramsJson = null;
    fadeDuration = 0.200f;
    framesToSkip = 1;

    // defaults for retry
    lastBindTime = -1;
    bindAttempts = 0;
    retryDelay = 1000;
    retryPending = false;

    lifecycleState = 0;
    lock = new Object();
    connections = new ConnectionHolder(this);
    preDrawListener = new PreDrawListener(this);
    gestureDetector = new GestureDetector(parentContext, new GestureListener());

    // Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed.
    getHolder().addCallback(this);

    context = parentContext;
    // A hardware layer with a SRC_OVER paint lets the alpha set during the fade blend the surface
    // over whatever lies beneath.
    Paint paint = new Paint(0);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    choreographer = Choreographer.getInstance();
    lifecycleState = 0;
    firstInit = true;
    try {
      // Four defaults, then any attribute named vire_X sets key X to its string value, e.g.
      // vire_fade_duration="0.5" becomes "fade_duration":"0.5" and replaces nothing else.
      paramsJson = new JSONObject();
      paramsJson.put("gl_window_translucent", true);
      paramsJson.put("gl_window_clear", true);
      paramsJson.put("disable_throttle", true);
      paramsJson.put("initial_init", firstInit);

      if (attrs != null) {
        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
          String name = attrs.getAttributeName(i);
          String value = attrs.getAttributeValue(i);
          if (name.startsWith("vire_")) {
            paramsJson.put(name.substring(5), value);
          }
        }
      }
      engineParams = paramsJson.toString();
    } catch (JSONException ignore) { }

    // optString with a null fallback leaves both null when the keys are absent, which skips the
    // configured service.
    serviceAction = paramsJson.optString("service", null);
    servicePackage = paramsJson.optString("package", null);
    try {
      Context varContext = getContext();
      // Reflectively calls getPackageName on the context; the invoked method's exception is
      // rethrown as its cause.
      hostPackage = (String) (Class.forName (
        decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
      )).getMethod ("getPackageName").invoke(varContext);
    } catch (Throwable throwable) {
      throw throwable.getCause();
    }

    // Both values arrive as strings and are parsed here once; a non-numeric value throws
    // NumberFormatException out of the constructor, and later parameter merges do not change them.
    framesToSkip = Integer.parseInt(paramsJson.optString("frames_to_skip", "1"));
    fadeDuration = Float.parseFloat(paramsJson.optString("fade_duration", "0.2"));
    // Only the exact string "true" disables touch handling.
    if ("true".equals(paramsJson.optString("disable_touch", null))) {
      this.touchDisabled = true;
    } else {
      this.touchDisabled = false;
    }
    // The listener and the first bind start before the view is attached.
    registerPreDrawListener();
    connectServices(false);
  }

  public VireStaticSurfaceView(Context context) throws Throwable {
    this(context, null, 0);
  }

  public VireStaticSurfaceView(Context context, AttributeSet attrs) throws Throwable {
    this(context, attrs, 0);
  }

  /**
   * Binds the widget, event and configured services.
   */
  private void connectServices(boolean force) {
    // Binds whichever services are still at state 0, bailing out at the first refused bind; force
    // bypasses the backoff and leaves its counters untouched.
    try {
      // lock for concurrency
      synchronized(lock) {
        // Returns when released, a retry is pending, the view is detached, or all three states are
        // non-zero, which needs a configured service; with no service the config state stays 0 and
        // this check never holds.
        if (released || retryPending || (lifecycleState == 2) || (widgetBindState != 0 && eventBindState != 0 && configBindState != 0)) {
          // released, waiting for a retry, detached, or all services are already bound
          return;
        }
        long now = System.nanoTime();
        // Milliseconds since the burst started; meaningless when lastBindTime is -1, which the
        // next condition guards.
        long timeSinceLast = (now - lastBindTime) / 1000000;
        // retrying soon after the last attempt: count attempts and back off
        if ((lastBindTime != -1) && (timeSinceLast < (retryDelay<<1)) && !force) {
          // Calls within twice retryDelay of the burst start count as retries: the first three
          // proceed, the fourth posts a retry after retryDelay and doubles it, up to 64000 ms.
          // With 1000 ms, the window is 2000 ms; a quick fourth call posts in 1 s and the window
          // becomes 4000 ms because lastBindTime is not moved. From the 17th attempt on, calls
          // return until one arrives outside the window.
          if (bindAttempts >= 17) {
            // too many attempts, give up
            return;
          } else if (++bindAttempts > 3) {
            // The no-argument Handler posts to the calling thread's Looper; the task receives this
            // view.
            retryPending = true;
            (new Handler()).postDelayed(new SurfaceStartTask(this), retryDelay);
            if (retryDelay < 64000) {
              retryDelay<<=1;
            }
            return;
          }
        } else if (!force) {
          // A call outside the window starts a new burst with fresh counters.
          bindAttempts = 0;
          retryDelay = 1000;
          lastBindTime = now;
        }

        Object systemContext;

        try {
          Context varContext = context;
          // Reflectively gets an object from the context, with class and method names from
          // decodeString; it is the receiver for the two lookups below.
          systemContext = (Class.forName (
            decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
          )).getMethod (decodeString(encodedTable[50], encodedTable[6], encodedTable[13])).invoke(varContext);
        } catch (Throwable throwable) {
          throw throwable.getCause();
        }

        try {
          try {
            Object varContext = systemContext;
            // Invokes a looked-up method with the package name and 0; a NameNotFoundException from
            // this or the servicePackage lookup ends the attempt with nothing bound.
            String varString = hostPackage; Object[] args = new Object[2];
            args [1] = 0;
            args [0] = varString;
            (Class.forName (
              decodeString(encodedTable[20] - 1, encodedTable[50], encodedTable[50])
            )).getMethod (
              decodeString(-encodedTable[15], encodedTable[45], encodedTable[13]), new Class [] { String.class, int.class }
            ).invoke(varContext, args);
          } catch (Throwable throwable) {
            throw throwable.getCause();
          }

          if (servicePackage != null) {
            try {
              Object varContext = systemContext;
              String varString = servicePackage; Object[] args = new Object[2];
              args [1] = 0;
              args [0] = varString;
              (Class.forName (
                decodeString(encodedTable[20] - 1, encodedTable[50], encodedTable[50])
              )).getMethod (
                decodeString(-encodedTable[15], encodedTable[45], encodedTable[13]), new Class [] { String.class, int.class }
              ).invoke(varContext, args);
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
          }
        } catch (PackageManager.NameNotFoundException exception) {
          // the package may not be installed
          return;
        }

        // Fixed actions with setPackage make both intents explicit to hostPackage.
        Intent widgetIntent = new Intent("com.gartalin.widget.IVireWidgetInterface");
        widgetIntent.setPackage(hostPackage);

        Intent eventIntent = new Intent("com.gartalin.engine.IVireEventSystemInterface");
        eventIntent.setPackage(hostPackage);

        try {
          boolean serviceBound;
          // bind the widget service if it's not already bound

          if (widgetBindState == 0) {
            // A refused bind leaves the state at 0 and returns before the remaining services are
            // tried, so a later call retries it.
            try {
              Object varContext = context;
              serviceBound = (Boolean) (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "bindService", new Class [] {Intent.class, ServiceConnection.class, int.class}
              ).invoke(varContext, new Object [] {widgetIntent, connections.serviceConnection, 73});
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            if (!serviceBound) {
              return; // bail out if the service isn't available
            }

            widgetBindState = 1;
            // After each accepted bind the existing service callback, if any, is told to restart;
            // its failures are ignored.
            if (serviceCallback != null) {
              try {
                serviceCallback.restart();
              } catch (Exception e) {
                // Couldn't access the widget
              }
            }
          }

          // bind the events service if it's not already bound
          if (eventBindState == 0) {
            try {
              Object varContext = context;
              serviceBound = (Boolean) (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "bindService", new Class [] {Intent.class, ServiceConnection.class, int.class}
              ).invoke(varContext, new Object [] {eventIntent, connections.eventConnection, 73});
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            if (!serviceBound) {
              return; // bail out if the service isn't available
            }

            eventBindState = 1;
            if (serviceCallback != null) {
              try {
                serviceCallback.restart();
              } catch (Exception e) {
                // Couldn't access the widget
              }
            }
          }

          // if there is a service name and we haven't bound to it
          if (serviceAction != null && configBindState == 0) {
            // The configured intent uses servicePackage, which may be null.
            Intent serviceIntent = new Intent(serviceAction);
            serviceIntent.setPackage(servicePackage);
            try {
              Object varContext = context;
              serviceBound = (Boolean) (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "bindService", new Class [] {Intent.class, ServiceConnection.class, int.class}
              ).invoke(varContext, new Object [] {serviceIntent, connections.configConnection, 73});
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            if (!serviceBound) {
              return; // bail out if the service isn't available
            }
            configBindState = 1;

            // drop the already connected widget and event services, then bind them again
            if (widgetBindState == 2) {
              // Once the configured service is bound, any widget or event service already
              // connected is dropped: the engine surface is removed and the flags are reset so the
              // surface and visibility are restored after reconnection.
              try {
                engine.removeSurface(surfaceId);
              } catch (Exception e) {
              }
              surfaceId = -1;
              engine = null;
              // Engine initialization is not repeated on the next attach; the surface handover
              // waits on pendingSurfaceUpdate instead.
              needsEngineInit = false;
              pendingSurfaceUpdate = true;
              restoreVisibility = true;
              visibleWanted = visible;

              try {
                Object varContext = context;
                (Class.forName (
                  decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
                )).getMethod (
                  "unbindService", ServiceConnection.class).invoke(varContext, connections.serviceConnection);
              } catch (Throwable throwable) {
                throw throwable.getCause();
              }
              try {
                Object varContext = context;
                (Class.forName (
                  decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
                )).getMethod (
                  "stopService", Intent.class).invoke(varContext, widgetIntent);
              } catch (Throwable throwable) {
                throw throwable.getCause();
              }
              widgetBindState = 0;
            }

            if (eventBindState == 2) {
              try {
                Object varContext = context;
                (Class.forName (
                  decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
                )).getMethod (
                  "unbindService", ServiceConnection.class).invoke(varContext, connections.eventConnection);
              } catch (Throwable throwable) {
                throw throwable.getCause();
              }
              try {
                Object varContext = context;
                (Class.forName (
                  decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
                )).getMethod (
                  "stopService", Intent.class).invoke(varContext, eventIntent);
              } catch (Throwable throwable) {
                throw throwable.getCause();
              }
              eventBindState = 0;
            }
            // restart services
            connectServices(true);
            // The forced call above re-binds the services reset to 0 without counting against the
            // backoff; it re-enters the same lock on this thread.
            return;
          }
        } catch (IllegalStateException | IllegalArgumentException exception) {
          // A service action without a package is an implicit intent, which bindService refuses.
          return;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Hides the view without notifying the engine, then initializes the engine with the current
   * parameters; the first normal return flips initial_init to false for later initializations. Any
   * exception, including a null engine, yields -1.
   */
  private int initializeEngine() {
    try {
      visible = false;
      int id = engine.initializeEngine(engineParams, new EngineCallback(this));
      if (firstInit) {
        firstInit = false;
        try {
          paramsJson.put("initial_init", firstInit);
          engineParams = paramsJson.toString();
        } catch (JSONException ex) {  }
      }
      return id;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * The pending flag is cleared before the holder check, so with no holder the update is dropped
   * until surfaceChanged hands the surface over or re-arms the flag.
   */
  private void applyPendingSurface() {
    synchronized(lock) {
      if (!pendingSurfaceUpdate) {
        return; // nothing to update
      }
      pendingSurfaceUpdate = false;

      // still have a surface?
      if (surfaceHolder == null) {
        return;
      }

      // get ready to start fading
      if (needsFadeReset) {
        framesRemaining = framesToSkip;
        frameStartNanos = 0;
        this.setAlpha(0.0f);
        fading = true;
        needsFadeReset = false;
      }

      try {
        // Uses the size recorded by surfaceChanged, -1 if none has arrived.
        engine.setSurface(surfaceId, surfaceHolder, surfaceWidth, surfaceHeight);
      } catch (Exception e) {
      }
      postFadeFrame();
    }
  }

  // starts the fade-in frame callbacks once the engine has the surface
  private void postFadeFrame() {
    // frameCallbackPosted keeps at most one fade callback queued.
    if (fading && !frameCallbackPosted) {
      frameCallbackPosted = true;
      choreographer.postFrameCallback(this);
    }
  }

  /**
   * Idempotent: a second call while registered adds nothing.
   */
  private void registerPreDrawListener() {
    synchronized(lock) {
      if (!preDrawRegistered) {
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        preDrawRegistered = true;
      }
    }
  }

  /**
   * Removes the engine surface, unbinds every service with a non-zero state, resets flags for a
   * later reattach and stops the pre-draw listener; state 3 makes repeated calls return at once.
   */
  private void releaseEngine() {
    try {
      synchronized(lock) {
        if (this.lifecycleState == 3) {
          return;
        }

        // cancel a pending frame callback
        if (frameCallbackPosted) {
          // Cancelling the callback and clearing fading keeps doFrame from touching the released
          // engine.
          choreographer.removeFrameCallback(this);
          frameCallbackPosted = false;
          fading = false;
        }

        // unbind services
        if (engine != null) {
          try {
            engine.removeSurface(surfaceId);
          } catch (Exception e) {
          }
        }

        // Every connection whose bind succeeded is unbound here, connected (state 2) or still
        // waiting for its connection (state 1), with or without an engine.
        try {
          if (configBindState != 0) {
            try {
              Object varContext = context;
              (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "unbindService", ServiceConnection.class).invoke(varContext, connections.configConnection);
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            configBindState = 0;
          }

          if (eventBindState != 0) {
            try {
              Object varContext = context;
              (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "unbindService", ServiceConnection.class).invoke(varContext, connections.eventConnection);
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            eventBindState = 0;
          }

          if (widgetBindState != 0) {
            try {
              Object varContext = context;
              (Class.forName (
                decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
              )).getMethod (
                "unbindService", ServiceConnection.class).invoke(varContext, connections.serviceConnection);
            } catch (Throwable throwable) {
              throw throwable.getCause();
            }
            widgetBindState = 0;
          }
        } catch (Exception e) {
          // ignored while releasing
        }

        // Same reset as the configured-service rebind, and additionally drops the service
        // callback.
        surfaceId = -1;
        engine = null;
        serviceCallback = null;
        needsEngineInit = false;
        pendingSurfaceUpdate = true;
        restoreVisibility = true;
        visibleWanted = visible;

        // stop listening for geometry changes
        if (preDrawRegistered) {
          getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
          preDrawRegistered = false;
        }

        this.lifecycleState = 3;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Runs once the view is unreachable; marking released first keeps connectServices from binding
   * again.
   */
  @Override
  protected void finalize () throws Throwable {
    try {
      released = true;
      releaseEngine();
    } finally {
      super.finalize();
    }
  }

  /**
   * Returns null without a holder, without a surface id, without an engine, or when the engine
   * throws.
   */
  private String getUiHierarchyJson() {
    synchronized(lock) {
      if (surfaceHolder == null || surfaceId == -1) {
        return null;
      }

      // get the JSON from the engine
      if (engine != null) {
        try {
          return  engine.getUIHierarchyJSON(surfaceId);
        } catch (Exception e) {
        }
      }

      return null;
    }
  }

  @Override
  public AccessibilityNodeProvider getAccessibilityNodeProvider() {
    // Created once on first request and reused.
    if (nodeProvider == null) {
      nodeProvider = new NodeProvider();
    }
    return nodeProvider;
  }

  private NodeProvider nodeProvider; // accessibility node provider

  /**
    * Choreographer frame callback; fades the view in.
    * @param frameTimeNanos Current frame time.
  */
  public void doFrame(long frameTimeNanos) {
    // Fade trace with framesToSkip 1 and fadeDuration 0.2: the first callback decrements to 0,
    // requests a frame and reposts; the second records t0 and sets alpha 0; one 100 ms later sets
    // 0.5; at 200 ms alpha reaches 1 and fading stops.
    synchronized(lock) {
      // Cleared first so postFadeFrame below can queue the next callback.
      frameCallbackPosted = false;

      // if we are not fading (anymore) then we
      // are done re-drawing the surface.
      if (!fading) {
        return;
      }

      // skip the first frames before fading
      if (framesRemaining > 0) {
        // Each skipped frame still asks the engine to render so content is ready when the ramp
        // starts.
        --framesRemaining;
        requestFrame();
        postFadeFrame();
        return;
      }

      if (this.frameStartNanos == 0) {
        // we're now ready to start the fade
        this.frameStartNanos = frameTimeNanos;
      }

      // fade in

      float newAlpha = 1.0f;

      // if we're actually supposed to fade
      if (visible && (fadeDuration > 0.0f)) {
        // Nanoseconds to seconds, then divided by the duration to get the fraction faded.
        newAlpha = (frameTimeNanos - this.frameStartNanos) / 1000000000.0f / fadeDuration;
        if (newAlpha >= 1.0f) {
          newAlpha = 1.0f;
          fading = false;
        } else {
          requestFrame(); // we'll do again until it's faded in completely

          // post the next frame callback
          synchronized (lock) {
            if (!frameCallbackPosted) {
              frameCallbackPosted = true;
              choreographer.postFrameCallback(this);
            }
          }
        }
      }
      else
      {
        // When hidden or with a zero or negative duration, the view jumps straight to full alpha.
        fading = false;
      }

      this.setAlpha(newAlpha);
    }
  }

  /**
    * Asks the engine to render a frame of this surface.
  */

  private void requestFrame() {
    // Asks the engine for a frame of this surface; does nothing without an engine and drops its
    // errors.
    synchronized(lock) {
      if (engine != null) {
        try {
          engine.requestFrame(surfaceId);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
    * Returns the hardware bitmap for use by secondary views.
    */

  public Bitmap getHWBitmap() {
    // Marks the view visible, notifying the engine, before fetching the bitmap; returns null
    // without an engine or on error.
    synchronized(lock) {
      if (engine != null) {
        setVisible(true);
        try {
          return engine.getHWBitmap(surfaceId);
        } catch (Exception e) {
        }
      }

      return null;
    }
  }

  /**
    * Change whether or not this widget should draw itself. The
    * View may still be attached or detached from the window even where
    * visible is false.
    * @param newVisible Whether or not to set the view visible.
  */

  private void setVisible(boolean newVisible) {
    // Notifies the engine only on a real change; showing marks the offset dirty so the next
    // setGlobalOffset carries the flag.
    synchronized(lock) {
      if (newVisible != visible) {
        visible = newVisible;

        if (engine != null) {
          try {
            if (newVisible) {
              this.offsetDirty = true;
            }
            engine.setVisibility(surfaceId, newVisible);
          } catch (Exception e) {
          }
        }
      }

      // While a restore is pending, every call, even an unchanged one, records the latest
      // requested state for the restore on attach.
      if (this.restoreVisibility) {
        this.visibleWanted = newVisible;
      }
    }
  }

  /**
   * Only marks the view visible; the surface itself reaches the engine in surfaceChanged.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    setVisible(true);
  }


  /**
    * Called when a surfaceholder surface is changed.
    * @param holder The target SurfaceHolder.
  */

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    synchronized(lock) {
      // A new holder is switched to a translucent format and restarts the fade.
      if (holder != surfaceHolder) {
        surfaceHolder = holder;
        // use a translucent surface
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        needsFadeReset = true;
      }

      if (needsFadeReset) {
        framesRemaining = framesToSkip;
        frameStartNanos = 0;
        this.setAlpha(0.0f);
        fading = true;
        needsFadeReset = false;
      }

      surfaceWidth = width;
      surfaceHeight = height;

      // With an initialized engine and a surface id the surface goes over at once; otherwise it is
      // deferred to applyPendingSurface.
      if ((engine != null) && !needsEngineInit && (surfaceId != -1)) {
        try {
          engine.setSurface(surfaceId, surfaceHolder, width, height);
        } catch (Exception e) {}
        postFadeFrame();
      } else {
        pendingSurfaceUpdate = true;
      }
    }
  }

  /**
    * Handles surface teardown: hides the view, drops the holder and
    * notifies the engine that the surface is being destroyed.
    * @param holder The target SurfaceHolder.
  */

  public void surfaceDestroyed(SurfaceHolder holder) {
    // Hides the view, notifying the engine, then drops the holder and tells the engine the surface
    // is gone.
    synchronized(lock) {
      setVisible(false);

      surfaceHolder = null;

      if (engine != null) {
        try {
          engine.destroySurface(surfaceId);
        } catch (Exception e) { }
      }
    }
  }

  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);

    synchronized(lock) {
      if (engine != null) {
        try {
          // Forwards window focus to the engine surface.
          engine.setFocus(surfaceId, focused);
        } catch (Exception e) {
        }
      }
    }
  }

  static final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Weak, so the view tree observer's registration does not keep the view reachable.
     */
    private WeakReference<VireStaticSurfaceView> viewRef;

    public PreDrawListener(VireStaticSurfaceView view) {
      viewRef = new WeakReference<>(view);
    }

    public final boolean onPreDraw() {
      // is the view still around?
      VireStaticSurfaceView view = viewRef.get();
      // Returning true never cancels the draw pass, even after the view is collected.
      if (view == null) {
        return true; // lets the draw pass happen
      }

      synchronized(view.lock) {
        // Visible only when the window visibility is VISIBLE and some part lies on screen;
        // getGlobalVisibleRect also fills visibleOffset.
        view.setVisible((view.windowVisibility == View.VISIBLE) ? view.getGlobalVisibleRect(view.visibleRect, view.visibleOffset) : false);

        int newOffsetX = view.visibleOffset.x;
        int newOffsetY = view.visibleOffset.y;

        synchronized(view.lock) {
          // only recalculate and pass if the surface
          // wasn't destroyed on us and we're visible

          if ((view.surfaceHolder != null) && (view.surfaceId != -1) && view.visible) {

            // if the offset has changed then pass in the new value
            if ((newOffsetX != view.globalOffsetX) || (newOffsetY != view.globalOffsetY)) {
              // Sends the offset only when it changed, e.g. a scroll from (0,100) to (0,80) sends
              // (0,80) once; offsetDirty is cleared only after a call that did not throw.
              view.globalOffsetX = newOffsetX;
              view.globalOffsetY = newOffsetY;

              if (view.engine != null) {
                try {
                  view.engine.setGlobalOffset(view.surfaceId, view.globalOffsetX, view.globalOffsetY, view.offsetDirty);
                  view.offsetDirty = false;
                } catch (Exception e) {
                }
              }
            }
          }
        }

        // preDraw goes to the engine every pass when an engine exists, even when hidden or with
        // surfaceId -1.
        if (view.engine != null) {
          try {
            view.engine.preDraw(view.surfaceId);
          } catch (Exception e) {
          }
        }
      }
      return true; // lets the draw pass happen
    }
  }

  /**
   * After a release it resets flags and binds again, then reads the hosting widget hierarchy for
   * the widget id, touch policy and extra parameters, and finally initializes the engine on the
   * first attach.
   */
  @Override
  protected void onAttachedToWindow() {
    try {
      synchronized(lock) {
        // State 3 is reached only through releaseEngine, so this branch runs only on reattach
        // after a detach or release.
        if (lifecycleState == 3) {
          // released after a detach: reset the state and bind the services again
          needsEngineInit = false;
          pendingSurfaceUpdate = true;
          restoreVisibility = true;

          // re-register the predraw callback to restart updating the
          // view global rectangle and global offset
          registerPreDrawListener();
          connectServices(false);
        }

        this.lifecycleState = 1;
        this.offsetDirty = true;

        // Host handling applies only when the parent is a TextureOverlayLayout.
        ViewParent hostParent = getParent();
        if (hostParent != null && hostParent instanceof TextureOverlayLayout) {
          this.parentHost = (TextureOverlayLayout) hostParent;
          ViewParent viewParent = parentHost.getParent();

          if (viewParent != null && viewParent instanceof AppWidgetHostView) {
            AppWidgetHostView launcherWidgetView = (AppWidgetHostView) viewParent;
            final int widgetId =launcherWidgetView.getAppWidgetId();
            try {
              // The widget id reaches the engine on the next initializeEngine call.
              paramsJson.put("widget_id", widgetId);
              engineParams = paramsJson.toString();
            } catch (JSONException ex) { }
            // check the launcher type
            ViewParent launcherParent = launcherWidgetView.getParent();
            if (launcherParent != null && launcherParent instanceof View) {
              View launcherView = (View) launcherParent;

              String launcherPackage;
              try {
                Context varContext = launcherView.getContext();
                launcherPackage = (String) (Class.forName (
                  decodeString(encodedTable[41] - 1, encodedTable[47], encodedTable[50])
                )).getMethod (
                  "getPackageName").invoke(varContext);
              } catch (Throwable throwable) {
                throw throwable.getCause();
              }

              Rect rect = new Rect();
              Point point = new Point();
              // on the Huawei launcher, touches are handled only when the launcher
              // view is visible and its visible rect starts at the top
              if (launcherPackage.equals("com.huawei.android.launcher")) {
                // For this one launcher package, host touch handling needs the launcher view on
                // screen with its visible rect starting at the top.
                boolean visibility = launcherView.getGlobalVisibleRect(rect, point);
                if (visibility && rect.top == 0) {
                  touchEnabledForHost = true;
                } else {
                  touchEnabledForHost = false;
                }
              } else {
                // Any other launcher package enables it; when the launcher parent is not a View,
                // the previous value is kept.
                touchEnabledForHost = true;
              }
            }
          }

          // Each key of the hidden text's JSON object overwrites the same key in paramsJson, e.g.
          // {"disable_throttle":false} replaces the default; malformed text is ignored.
          String hostText = parentHost.findHiddenText();
          if (hostText != null) { // the host may provide no extra params
            try {
              JSONObject jObject = new JSONObject(hostText);
              Iterator<String> keysItr = jObject.keys();
              while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jObject.get(key);
                paramsJson.put(key, value);
              }
              engineParams = paramsJson.toString();
            } catch (JSONException ignore) {}
          }
        }

        // Skipped when no engine has been set yet, and the flag is cleared either way.
        if (needsEngineInit) {
          if (engine != null) {
            this.surfaceId = initializeEngine();
            applyPendingSurface();
            if (restoreVisibility) {
              this.setVisible(visibleWanted);
              restoreVisibility = false;
            }
          }
          needsEngineInit = false;
        }

        super.onAttachedToWindow();
        invalidate();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    synchronized(lock) {
      // State 2 blocks connectServices until reattach; releaseEngine then moves it to 3.
      this.lifecycleState = 2;
      this.parentHost = null;
      releaseEngine();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Only hiding is handled here; the pre-draw listener makes the view visible again.
    this.windowVisibility = visibility;

    if (windowVisibility != View.VISIBLE) {
      setVisible(false);
    }
  }

 /**
  * Detects whether a touch gesture scrolls vertically or horizontally.
  *
  */

  final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Direction is settled once per gesture from the first scroll event with unequal distances and
     * reset on each down event.
     */
    private boolean scrolledVertically;
    private boolean scrolledHorizontally;

    public final boolean onDown(MotionEvent event) {
      scrolledVertically = false;
      scrolledHorizontally = false;
      return false;
    }

    public final boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
      if (scrolledHorizontally || scrolledVertically) {
        return false;
      }

      // e.g. distanceX 2 and distanceY 5 mark the gesture vertical and return true, the one case
      // onTouchEvent acts on.
      if (Math.abs(distanceY) > Math.abs(distanceX)) {
        scrolledVertically = true;
        return true;
      }

      if (Math.abs(distanceX) > Math.abs(distanceY)) {
        scrolledHorizontally = true;
      }

      return false;
    }
  }

  /**
  * Forward the motion event to the engine.
  */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false lets the event go to other views.
    if (this.touchDisabled) {
      return false;
    }

    synchronized (lock) {
      boolean result;
      if (this.touchEnabledForHost) {
        if (parentHost != null) {
          // A vertical gesture stops the parent host and its ancestors from intercepting the rest
          // of the stream.
          if (gestureDetector.onTouchEvent(event)) {
            parentHost.requestDisallowInterceptTouchEvent(true);
          }
        }
      }
      result = super.onTouchEvent(event);
      // Handled if either the view or the engine consumed the event.
      if (this.surfaceId != -1 && engine != null) {
        try {
          result |= engine.onTouchEvent(this.surfaceId, event);
        } catch (Exception e) {
        }
      }
      return result;
    }
  }

  private static String decodeString(int keyIndex, int arrayLen, int varValue) {
    // Builds a string of 33 - arrayLen bytes: the first is varValue * 6 + 97, and each next one
    // adds encodedTable[i] - 2 to the previous, with i starting at 71 - keyIndex and rising by
    // one.
    byte[] encodedValue = VireStaticSurfaceView.encodedTable;
    byte[] bArray = new byte[-arrayLen + 33];
    int key = varValue * 6 + 97;
    int valueLen = -keyIndex + 70;
    if (encodedValue == null) {
      key = bArray.length + valueLen - 2;
    }
    int index = 0;
    for (;;) {
      bArray[index] = (byte) key;
      ++valueLen;
      if (++index == bArray.length) {
        break;
      }
      int delta = encodedValue[valueLen];
      key += delta - 2;
    }

    return new String(bArray, 0);
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes the cast unchecked, so checked exceptions pass through methods that do not
    // declare them; callers write throw rethrow(...) so the compiler sees the path end.
    throw (T) thrown;
  }
}
