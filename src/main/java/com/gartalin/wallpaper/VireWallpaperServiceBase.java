/*
 * Runs a live wallpaper that hands drawing, touches and screen changes to a separately bound
 * engine view reached through VireViewInterface. The service builds base engine parameters once in
 * onCreate. Each WallpaperEngine merges those with class, theme, saved settings and subclass
 * values into a JSON init string, then binds a widget service whose connection object gets this
 * engine. Until that connection supplies a view interface through the static setters, surface,
 * touch and visibility callbacks only store state or are dropped. Offset, rotation and relayed
 * command data are sent out as JSON events through VireEventSystem.
 */
package com.gartalin.wallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.gartalin.engine.VireDebugLock;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireViewInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import app.ui.WallpaperServiceConnection;
import app.ui.WidgetCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class VireWallpaperServiceBase extends WallpaperService {
	public final class WallpaperEngine extends Engine implements VireEventListener
	{
		/**
		 * Key bytes for decodeEngineReflectionClass; with start -1 it reads entries 4 through 25,
		 * so the 26 entries are exactly enough.
		 */
		private static final byte[] ENGINE_CLASS_NAME_KEY = {23, 53, -49, -2, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14,
				-7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
		
		/**
		 * The service passed to the constructor; the reflective package lookup, bind and unbind
		 * calls are invoked on it.
		 */
		private VireWallpaperServiceBase hostService;
		/**
		 * Always the enclosing service instance, used for its parameters, preferences and
		 * application context.
		 */
		private VireWallpaperServiceBase service;
		private SurfaceHolder surfaceHolder;
		/**
		 * JSON text built in onCreate and later handed to initializeEngine; stays null if building
		 * it throws JSONException.
		 */
		private String initParams;
		private int screenRotation;
		
		private VireViewInterface viewInterface;
		private int viewId;
		/**
		 * Rotation from the last parsed event, 360 when none is known; the constructor uses the
		 * same default.
		 */
		private int eventRotation;
		/**
		 * Page count last sent, so onOffsetsChanged sends a home_count event only when the count
		 * changes; 0 forces the first one.
		 */
		private int homeCount;
		private int width;
		private int height;
		private int format;
		
		/**
		 * 0 until bindService returns true in onCreate, then 1; onDestroy unbinds when it is 1.
		 */
		private int bindState;
		private int spareState;
		private final ConnectionHolder serviceConnection;
		
		/**
		 * Pairs the connection object with a weak reference to the engine, so the connection can
		 * reach the engine without holding it alive.
		 */
		public final class ConnectionHolder
		{
			public WeakReference<WallpaperEngine> engineRef;
			public WallpaperServiceConnection connection;
			private WallpaperEngine engine;
			
			ConnectionHolder(WallpaperEngine engine)
			{
				this.engine = WallpaperEngine.this;
				connection = new WallpaperServiceConnection(this);
				engineRef = new WeakReference<WallpaperEngine>(engine);
			}
		}
		
		/**
		 * Static setters take the engine explicitly and return the value set, letting the
		 * connection side fill in engine state.
		 */
		public static int setViewId(WallpaperEngine engine, int viewId)
		{
			engine.viewId = viewId;
			return viewId;
		}
		
		/**
		 * Needs viewInterface, viewId and the width and height stored by onSurfaceChanged; it
		 * reports rotation first, then attaches the surface, then makes it visible.
		 */
		public static void attachSurface(WallpaperEngine engine)
		{
			engine.screenRotation = VireWallpaperServiceBase.getScreenRotation(engine.service.getApplicationContext());
			VireJNI.eventConfigurationChange("screen_rotation", Integer.toString(engine.screenRotation));
			engine.viewInterface.setSurface(engine.viewId, engine.surfaceHolder, engine.width, engine.height);
			engine.viewInterface.setVisibility(engine.viewId, true);
		}
		
		/**
		 * Passes initParams from onCreate, so it must run after onCreate, and gives the engine a
		 * WidgetCallback bound to this engine.
		 */
		public static int initializeEngine(WallpaperEngine engine)
		{
			return engine.viewInterface.initializeEngine(engine.initParams, new WidgetCallback(engine));
		}
		
		public static int setBindState(WallpaperEngine engine, int bindState)
		{
			engine.bindState = bindState;
			return bindState;
		}
		
		public static VireViewInterface setViewInterface(WallpaperEngine engine, VireViewInterface viewInterface)
		{
			engine.viewInterface = viewInterface;
			return viewInterface;
		}
		
		WallpaperEngine(VireWallpaperServiceBase service)
		{
			this.service = VireWallpaperServiceBase.this;
			this.surfaceHolder = null;
			this.eventRotation = 360;
			this.homeCount = 0;
			this.initParams = null;
			this.viewInterface = null;
			this.bindState = 0;
			this.spareState = 0;
			this.serviceConnection = new ConnectionHolder(this);
			this.hostService = service;
		}
		
		/**
		 * Builds initParams, keeps the holder, then resolves the package name and binds the widget
		 * service once.
		 */
		@Override
		public final void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
			// Android sends a wallpaper engine no touches until it asks for them.
			setTouchEventsEnabled(true);
			
			try
			{
				// Later put calls replace earlier keys, so the order here sets priority: base
				// params, then class, init file and theme, then saved settings, then subclass
				// params last.
				JSONObject injectedParams = new JSONObject(service.engineParams);
				String theme = null;
				
				if(service.wallpaperClass != null)
				{
					injectedParams.put("class", service.wallpaperClass);
					theme = service.wallpaperClass;
				}
				else
				{
					//do nothing
				}
				
				if(service.wallpaperInit != null)
				{
					injectedParams.put("init_file", service.wallpaperInit);
				}
				
				// A set theme wins; a set class alone keeps the class as theme without a theme
				// key; only with neither is the stored "theme" preference read.
				if(service.wallpaperTheme != null)
				{
					injectedParams.put("theme", service.wallpaperTheme);
					theme = service.wallpaperTheme;
				}
				else if(service.wallpaperClass != null)
				{
					//do nothing
				}
				else
				{
					theme = service.preferences.getString("theme", null);
					if(theme != null)
					{
						injectedParams.put("theme", theme);
					}
					else
					{
						//do nothing
					}
				}
				
				injectedParams.put("is_preview", isPreview());
				
				// For theme "a" and postfix "_b" the key is "com.gartalin.wallpaper:a_b". With no
				// theme, string concatenation yields "com.gartalin.wallpaper:null".
				String settingsPrefix = "com.gartalin.wallpaper:" + theme;
				if(service.wallpaperSettingsPostfix != null)
				{
					settingsPrefix += service.wallpaperSettingsPostfix;
				}
				
				// Saved settings are a JSON object whose keys each overwrite the matching init
				// parameter.
				String settings = service.preferences.getString(settingsPrefix, null);
				if(settings != null)
				{
					JSONObject json = new JSONObject(settings);
					Iterator<String> it = json.keys();
					while(it.hasNext())
					{
						String key = it.next();
						injectedParams.put(key, json.get(key));
					}
				}
				else
				{
					//do nothing
				}
				
				// Subclass values from getWallpaperParams are applied last and so override
				// everything above.
				JSONObject subclassJSONParams = service.getWallpaperParams();
				if(subclassJSONParams != null)
				{
					Iterator<String> it = subclassJSONParams.keys();
					while(it.hasNext())
					{
						String key = it.next();
						injectedParams.put(key, subclassJSONParams.get(key));
					}
				}
				else
				{
					//do nothing
				}
				
				this.initParams = injectedParams.toString();
			}
			catch(JSONException ignored)
			{
				
			}
			this.surfaceHolder = surfaceHolder;
			
			Intent intent = new Intent("com.gartalin.widget.IVireWidgetInterface");
			String packageName;
			try
			{
				// Reflective call of getPackageName on hostService; the intent is aimed at that
				// package.
				packageName = (String) Class.forName(decodeEngineReflectionClass(-1))
						.getMethod("getPackageName").invoke(hostService);
			}
			catch(Throwable e)
			{
				// Reflection wraps failures, so the cause is rethrown to surface the real
				// exception from the invoked method.
				throw sneakyThrow(e.getCause());
			}
			intent.setPackage(packageName);
			
			try
			{
				// Guards against binding twice; BIND_AUTO_CREATE starts the service if needed, and
				// the other flags raise its priority relative to this client.
				if(bindState == 0)
				{
					boolean bound;
					try
					{
						bound = (Boolean) Class.forName(decodeEngineReflectionClass(-1))
								.getMethod("bindService", Intent.class, ServiceConnection.class, int.class)
								.invoke(hostService, intent, serviceConnection.connection,
										Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
					}
					catch(Throwable e)
					{
						throw sneakyThrow(e.getCause());
					}
					if(bound)
					{
						bindState = 1;
					}
				}
			}
			catch(IllegalStateException ignored)
			{
				
			}
		}
		
		/**
		 * Removes the surface before unbinding, so the view stops drawing to it before the
		 * connection goes away.
		 */
		@Override
		public final void onDestroy()
		{
			// Bound (state 1) also when the view interface has not been delivered yet
			if(viewInterface != null || bindState == 1)
			{
				if(viewInterface != null)
				{
					viewInterface.removeSurface(viewId);
				}
				try
				{
					Class.forName(decodeEngineReflectionClass(-1)).getMethod("unbindService", ServiceConnection.class)
							.invoke(hostService, serviceConnection.connection);
				}
				catch(Throwable e)
				{
					throw sneakyThrow(e.getCause());
				}
			}
			else
			{
				//do nothing
			}
			
			super.onDestroy();
		}
		
		/**
		 * Only the horizontal offset is used; a step of 0 or less is treated as 1, meaning two
		 * pages.
		 */
		@Override
		public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, 
				float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			JSONObject offsetEvent = new JSONObject();
			
			if(xOffsetStep <= 0)
			{
				xOffsetStep = 1.0f;
			}
			else
			{
				//do nothing
			}

			// With xOffset 0.5 and step 0.25, offset is 2.0, totalSteps 4 and dimensions 5; index
			// is 0.5 % 0.25 = 0, so wallpaper_home_offset is 2.0 and index is 2.
			float offsetStep = xOffset / xOffsetStep;
			
			float totalSteps = 1 / xOffsetStep;
			int dimensions = 1 + (int) totalSteps;
			float index = xOffset % xOffsetStep;
			
			try
			{
				offsetEvent.put("offset", offsetStep);
				offsetEvent.put("normalized_offset", xOffset);
				offsetEvent.put("adjusted_normalized_offset",xOffset);
				offsetEvent.put("wallpaper_home_offset", index + offsetStep);
				offsetEvent.put("index", (int) offsetStep);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			VireEventSystem.sendEvent("ui.virehome.wallpaper_offset", VireEvent.JSON_EVENT, offsetEvent.toString());
			
			// Sends the page count only when it differs from the last one sent, then records it.
			if(dimensions != homeCount)
			{
				JSONObject countEvent = new JSONObject();
				
				try
				{
					countEvent.put("home_count", dimensions);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				homeCount = dimensions;
				VireEventSystem.sendEvent("ui.page_manager.homescreen", VireEvent.JSON_EVENT, countEvent.toString());
			}
			else
			{
				//do nothing
			}
		}

		/**
		 * Size, format and holder are stored even before the view interface exists, so
		 * attachSurface can use them later.
		 */
		@Override
		public final void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height)
		{
			this.format = format;
			this.width = width;
			this.height = height;
			this.surfaceHolder = holder;
			// Without a view interface nothing is forwarded and no rotation event is sent.
			if(viewInterface == null)
			{
				return;
			}
			screenRotation = getScreenRotation(service.getApplicationContext());
			VireJNI.eventConfigurationChange("screen_rotation", Integer.toString(screenRotation));
			viewInterface.setSurface(viewId, holder, this.width, this.height);
			
			JSONObject screenRotationEvent = new JSONObject();
			
			try
			{
				screenRotationEvent.put("home_rotation", screenRotation);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			VireEventSystem.sendEvent("ui.home_screen.rotation", VireEvent.JSON_EVENT, screenRotationEvent.toString());
		}
		
		/**
		 * Touches arriving before the view interface is set are dropped.
		 */
		@Override
	    public final void onTouchEvent(MotionEvent event) 
		{
	        if(viewInterface != null)
	        {
	        	viewInterface.onTouchEvent(viewId, event);
	        }
	        else
	        {
	        	//do nothing
	        }
	    }
		
		/**
		 * Visibility changes before the view interface is set are dropped; attachSurface later
		 * makes the view visible.
		 */
		@Override
	    public final void onVisibilityChanged(boolean visible) 
		{
			if(viewInterface != null)
			{
				viewInterface.setVisibility(viewId, visible);
			}
			else
			{
				//do nothing
			}
	    }
		
		/**
		 * Relays an event to the named queue when the action matches and both queue and event
		 * extras are present; the result from super is returned unchanged.
		 */
		@Override
		public final Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) 
		{
			Bundle result = super.onCommand(action, x, y, z, extras, resultRequested);
			
			if("com.gartalin.wallpaper_event_relay".equals(action))
			{
				String queue = extras.getString("queue");
				String jsonEvent = extras.getString("event");
				if(queue != null && jsonEvent != null)
				{
					VireEventSystem.sendEvent(queue, VireEvent.JSON_EVENT, jsonEvent);
				}
			}
			else
			{
				//do nothing
			}
			
			return result;
		}
		
		/**
		 * The event bytes are read as JSON text; malformed data leaves eventRotation as it was,
		 * and a missing "rotation" key resets it to 360.
		 */
		@Override
		public final void onEvent(String eventKey, VireEvent event) 
		{
			JSONObject jsonEvent;
			String jsonText;
			
			jsonText = new String(event.data);
			
			try
			{
				jsonEvent = new JSONObject(jsonText);
			}
			catch(JSONException e)
			{
				return;
			}
			
			eventRotation = jsonEvent.optInt("rotation", 360);
		}
		
		@Override
		public final void onListening(String eventKey)
		{
			
		}
		
		@Override
		public final void onIgnore(String eventKey)
		{
			
		}
		
		// Decodes the class name used for the reflective service calls.
		private static String decodeEngineReflectionClass(int start)
		{
			// Builds 23 bytes, each one the previous value plus the next key byte minus 8, then
			// turns each byte into one character with a high byte of 0.
			int length = 0;
			int value = 97;
			byte[] key = ENGINE_CLASS_NAME_KEY;
			// The index is incremented before each read, so with start -1 the first key byte read
			// is at index 4.
			int keyIndex = start + 4;
			byte[] decoded = new byte[23];
			if(key == null)
			{
				value = 22 + 97 - 8;
			}
			while(true)
			{
				keyIndex++;
				decoded[length] = (byte) value;
				if(length == 22)
				{
					return new String(decoded, 0);
				}
				byte delta = key[keyIndex];
				length++;
				value = value + delta - 8;
			}
		}
	}
	
	/**
	 * Key bytes for decodeReflectionClass; entries 4 through 25 are read, one for each of the 22
	 * bytes after the first.
	 */
	private static final byte[] CLASS_NAME_KEY = {30, -42, -51, -101, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
			-17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
	/**
	 * Shared by every instance; held while the keyguard state is read and the base params are
	 * built.
	 */
	private static VireDebugLock debugLock = new VireDebugLock();
	private SharedPreferences preferences = null;
	/**
	 * Base JSON for every engine; null if building it failed, which makes the engine's JSONObject
	 * parse throw and leaves initParams null.
	 */
	private String engineParams = null;
	
	/**
	 * Optional values a subclass can set to steer class, init file, theme and settings key in the
	 * engine's parameters.
	 */
	protected String wallpaperClass = null;
	protected String wallpaperInit = null;
	protected String wallpaperTheme = null;
	protected String wallpaperSettingsPostfix = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Released in finally, so a JSONException cannot leave the lock held.
		debugLock.lock();
		KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		boolean keyguardLocked = keyguardManager.isKeyguardLocked();
		
		try
		{
			JSONObject params = new JSONObject();
			
			params.put("gl_window_translucent", false);
			params.put("disable_throttle", true);
			// Records whether the keyguard was locked when the service was created; it is not
			// updated later.
			params.put("in_lockscreen", keyguardLocked);
			
			engineParams = params.toString();
		}
		catch(JSONException ignored)
		{
			
		}
		finally
		{
			debugLock.unlock();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine()
	{
		return new WallpaperEngine(this);
	}
	
	/**
	 * Reflectively gets the window service from the context and maps the display's Surface
	 * rotation constant to degrees, such as ROTATION_90 to 90; an unknown value gives 0.
	 */
	static int getScreenRotation(Context context)
	{
		Object windowManager;
		try
		{
			windowManager = Class.forName(decodeReflectionClass()).getMethod("getSystemService", String.class)
					.invoke(context, Context.WINDOW_SERVICE);
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e.getCause());
		}
		
		int screenRotation;
		int rotation = ((WindowManager) windowManager).getDefaultDisplay().getRotation();
		switch(rotation)
		{
		case Surface.ROTATION_0:
			screenRotation = 0;
			break;
		case Surface.ROTATION_90:
			screenRotation = 90;
			break;
		case Surface.ROTATION_180:
			screenRotation = 180;
			break;
		case Surface.ROTATION_270:
			screenRotation = 270;
			break;
		default:
			screenRotation = 0;
		}
		
		return screenRotation;
	}
	
	// Decodes the class name used for the reflective system service lookup.
	private static String decodeReflectionClass()
	{
		// Writes 23 bytes starting from 97, each next value being the previous one minus the key
		// byte minus 8, reading key entries 4 through 25.
		int keyIndex = 4;
		int length = 0;
		int value = 97;
		byte[] key = CLASS_NAME_KEY;
		byte[] decoded = new byte[23];
		if(key == null)
		{
			keyIndex++;
			value = 23 - 97 - 8;
		}
		while(true)
		{
			decoded[length++] = (byte) value;
			if(length == 23)
			{
				return new String(decoded, 0);
			}
			int next = value - key[keyIndex];
			keyIndex++;
			value = next - 8;
		}
	}
	
	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast to T is erased at run time, so checked exceptions pass through;
		// callers write throw before the call so the compiler sees the path end.
		throw (T) thrown;
	}
	
	/**
	 * Returns null here, meaning no extra keys; a subclass can return an object whose keys
	 * override all other init parameters.
	 */
	public JSONObject getWallpaperParams()
	{
		return null;
	}
}
