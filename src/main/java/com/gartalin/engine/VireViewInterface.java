/*
 * Runs as a bound Android service that lets widget clients share one native rendering engine. Each
 * client gets an integer surface id, and the service forwards that client's surface, frame, touch
 * and visibility calls to the engine. Clients reach it through the static VireViewBinder, which
 * holds the service weakly. initializeEngine must come first for each client: it merges the
 * client's config with stored preferences, starts the engine on a dedicated looper thread once,
 * and returns the id used by every later call. Engine calls and the callback map are handled while
 * holding the static debugLock. Client death or onDestroy drops callbacks, and onDestroy also
 * posts a stop task to the engine thread.
 */
package com.gartalin.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.gartalin.tools.VireTouch;
import com.gartalin.widget.IVireWidgetCallbackInterface;
import com.gartalin.widget.IVireWidgetInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.ui.EngineListener;
import app.ui.EngineStartTask;
import app.ui.EngineStopTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VireViewInterface extends Service implements VireEventListener
{
    /**
     * Static, so every service instance and the binder share it. Each method below locks it around
     * its engine call and unlocks in a finally block, so a thrown exception cannot leave it held.
     */
    private static final VireDebugLock debugLock = new VireDebugLock(); 
    
	/**
	 * Forwards each interface call to the service in interfaceRef. When the reference is empty it
	 * returns -1, null or false, or does nothing. The same object is registered as the death
	 * recipient for every client callback.
	 */
	public static class VireViewBinder extends IVireWidgetInterface.Stub implements IBinder.DeathRecipient
	{
		/**
		 * A weak reference, so the process-wide binder does not keep a destroyed service from
		 * being garbage collected.
		 */
		private java.lang.ref.WeakReference<VireViewInterface> interfaceRef = null;
		
		
	    public void setInterface( VireViewInterface svc )
		{
	        // Each onBind replaces the reference with the service being bound.
	        interfaceRef = new java.lang.ref.WeakReference<VireViewInterface>( svc );
		}
	    
	    public VireViewInterface getInterface()
		{
	        return interfaceRef.get();
		}

		@Override
		public void binderDied() 
		{
	        // One recipient serves all clients, so a death notice does not say which client died.
	        // Every registered callback is therefore probed with isAlive.
	        VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    try 
	    		{
	    	        debugLock.lock();
	    	        try
	    	        {
		    	    	Iterator<Map.Entry<Integer, IVireWidgetCallbackInterface>> iterator = svc.callbacks.entrySet().iterator();
		    	    	while( iterator.hasNext() )
		    	    	{
		    	    		int surface_id;
		    	    		IVireWidgetCallbackInterface callback;
		    	    		
		    				Map.Entry<Integer, IVireWidgetCallbackInterface> entry = iterator.next();
		    				surface_id = entry.getKey();
		    				callback = entry.getValue();

		    				boolean probe = false;
		    				try 
		    				{
		    	                probe = callback.isAlive();
		    				}
		    				
		    				catch (Exception e) 
		    				{
		    	                // A failing probe counts as a dead client
		    				}
		    				
		    				// An entry whose probe returned false or threw is removed. The map
		    				// entry is already gone by then, so removeSurface finds no callback to
		    				// unlink and only tells the engine to drop the surface.
		    				if( probe == false )
		    				{
				                // Remove the entry through the iterator so the walk can go on
				                iterator.remove();
					    		svc.removeSurface( surface_id );
		    				}
		    			}
	    	        }
	    	        
		    		finally
		    	    {
		            	debugLock.unlock();
		            }
	    	    }
	    		
	    	    catch (Exception e)
	    	    {}
	    	}
	    }
	    
		@Override
		public int initializeEngine( String config, IVireWidgetCallbackInterface cb ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    return svc.initializeEngine( config, cb ); 
	    	}
	        
	        // -1 cannot collide with a real surface id, because ids start at 42.
	        return -1;
		}
		
		@Override
		public void setSurface( int surface_id, android.view.Surface surface, int width, int height ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.setSurface( surface_id, surface, width, height ); 
	    	}
		}
		
		@Override
		public void destroySurface( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.destroySurface( surface_id ); 
	    	}
		}
		
		@Override
		public void requestFrame( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.requestFrame( surface_id ); 
	    	}
		}
		
		public void forceFrame( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.forceFrame( surface_id ); 
	    	}
		}
		
		@Override
		public android.graphics.Bitmap getHWBitmap( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    		return svc.getHWBitmap( surface_id );
	    	}
	        
	        return null;
		}
		
		@Override
		public boolean onTouchEvent( int surface_id, android.view.MotionEvent event ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    return svc.onTouchEvent( surface_id, event ); 
	    	}
	        
	        return false;
		}
		
		@Override
		public void setVisibility( int surface_id, boolean visible ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.setVisibility( surface_id, visible ); 
	    	}
		}
		
		@Override
		public void removeSurface( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.removeSurface( surface_id ); 
	    	}
		}
		
		@Override
		public void setGlobalOffset( int surface_id, int x, int y, boolean dirty ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.setGlobalOffset( surface_id, x, y, dirty  ); 
	    	}
		}
		
		@Override
		public void setFocus( int surface_id, boolean focused ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.setFocus( surface_id, focused ); 
	    	}
		}
		
		@Override
		public void preDraw( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.preDraw( surface_id ); 
	    	}
		}
		
		@Override
		public void textureUpdated( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    svc.textureUpdated( surface_id ); 
	    	}
		}
		
		@Override
		public String getUIHierarchyJSON( int surface_id ) 
		{
			VireViewInterface svc = interfaceRef.get();
	        if( svc != null )
	    	{
	    	    return svc.getUIHierarchyJSON( surface_id ); 
	    	}
	        
	        return null;
		}
	}
	
	/**
	 * Maps surface id to client callback. It is filled in initializeEngine's finally block and
	 * emptied by removeSurface, binderDied and onDestroy, each under debugLock.
	 */
	private HashMap<Integer, IVireWidgetCallbackInterface> callbacks = new HashMap<Integer, IVireWidgetCallbackInterface>();

	/**
	 * Set from the first instance's application context and kept for the life of the process. It
	 * is null before any onCreate.
	 */
	private static Context context = null; 
	
	
	public static Context getAppContext()
	{
	    return context;
	}

	
	/**
	 * Static and set from outside through setEngine. Every forwarding method checks it for null
	 * before use.
	 */
	private static VireGLEngine engine = null;
	
	public static VireGLEngine getEngine()
	{
		return engine;
	}
	
	public static void setEngine( VireGLEngine new_value )
	{
		engine = new_value;
	}
	
	
	private static final long CLEANUP_WAIT = TimeUnit.MINUTES.toMillis(5);
	
    /**
     * One binder per process. Each onBind points it at the current service.
     */
    private static VireViewBinder binder = new VireViewBinder();

    private VireViewInterface service = null;
    private Handler handler = null;
    private EngineListener listener = null;

    
	/**
	 * Owns the looper on which engine start and stop tasks are posted. startSignal hands permits
	 * back to initializeEngine: one when the handler is ready, then one for the start handshake.
	 * stopSignal carries the same kind of handshake for onDestroy.
	 */
	public static final class EngineLooperThread extends Thread 
	{
		public Semaphore startSignal = new Semaphore( 0 );
		public Semaphore stopSignal = new Semaphore( 0 );
		public String config = null;
		
		private Looper looper = null;
		Handler handler = null;
		public int pendingCount = 0;

		public EngineLooperThread( String cfg ) 
		{
			this.config = cfg;
		}

		@Override
		public final void run() 
		{
		    Looper.prepare();
		    this.looper = Looper.myLooper();
		    // The handler is assigned before the release, so a caller that has just acquired
		    // startSignal can post to it at once.
		    this.handler = new Handler( this.looper );
		    
		    // Signal that the handler is ready
		    startSignal.release();
		    
		    // Blocks for the rest of the thread's life and dispatches posted tasks.
		    Looper.loop();
		}
	}
	

    /**
     * Created once per process and reused. A Thread can be started only once, so later engine
     * starts only post onto the running looper.
     */
    private static EngineLooperThread engineThread = null;
    
    /**
     * Per instance: set after initializeEngine's start handshake and cleared by onDestroy.
     */
    private boolean engineStarted = false;
    
    
    /**
     * The first client gets 42 and the second 43. Ids are never reused while this instance lives.
     */
    private int nextSurfaceId = 42;
    
	
    @Override
    public void onCreate()
    {
		super.onCreate();

		// Kept so the same object is passed to registerListener and unregisterListener.
		this.service = this;

		// Only the first instance in the process sets the static context.
		if( context == null ) 
		{
            context = getApplicationContext();
		}

		String type;
		
		// Decode the context class name and ask it for the package name by reflection
		try 
		{
			int i = 0;
			int next_char = 97;
			byte[] keyBuf = VireViewInterface.lookupNameBytes;
			int k = 3;
			byte[] invBuf = new byte[ 23 ];
			
			if( keyBuf == null ) 
			{
				next_char = 22 - 3 - 8;
			}
			
			while( true ) 
			{
				invBuf[ i ] = (byte)next_char;
				
				if( i == 22 )
				{
					// The reflective getPackageName call runs against the stored application
					// context. Its result is the directory name used in the library path below.
					type = (String)Class.forName( new String(invBuf, 0)).getMethod("getPackageName").invoke( context );
					break;
				}
				
				k += 1;
				byte key = keyBuf[ k ];
				i += 1;
				next_char = next_char - key - 8;
			}
		}
		
		catch( Throwable ex ) 
		{
			// Any failure in the lookup is rethrown as its cause, unwrapped. onCreate then ends
			// with that exception and no library is loaded.
			throw rethrow( ex.getCause() );
		}
        
        final String lib = "/data/data/" + type + "/lib/libvle_wallpaper.so";
        
        File filecheck = new File( lib );
        
        // System.load needs an absolute path. Otherwise loadLibrary resolves the short name
        // "vle_wallpaper" through the platform's library search path.
        if( filecheck.exists() ) 
        {
            System.load( lib );
        }

        else 
        {
            System.loadLibrary( "vle_wallpaper" );
        }
    }

    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        super.onStartCommand( intent, flags, startId );
        
        // START_STICKY asks Android to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public android.os.IBinder onBind( Intent intent )
    {
        binder.setInterface( this ); 
    	
        return binder;
    }
    
    @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning false means onRebind is not called for later binds.
        return false;
    }
    
    @Override
    public void onDestroy()
    {
	    debugLock.lock();
    	try 
    	{
	    	for( IVireWidgetCallbackInterface cb : callbacks.values() )
	    	{
	    		// Unlinking stops deaths that happen after destruction from reaching binderDied.
	    		cb.asBinder().unlinkToDeath( binder, 0 );
	    	}
	    	callbacks.clear();

	    	if( engine != null ) 
	    		engine.unregisterListener("vire.widget_preferences", service );
	    	
	    	if( engineStarted ) 
	    	{
	    		EngineLooperThread thread = engineThread; 
	    		// Draining first keeps a leftover permit from ending the wait below before the
	    		// stop has run.
	    		thread.stopSignal.drainPermits();
	    		
	    		if( engine != null )
	    		{
	    			thread.handler.post( new EngineStopTask(thread) );
	    		}
	    		
	    		else
	    		{
	    			// With no engine there is nothing to stop, so the permit is released here and
	    			// the wait returns at once.
	    			thread.stopSignal.release();
	    		}
	    		
	   			try 
	   			{
	   				// The timed wait returns after two seconds even without a permit. Its result
	   				// is ignored, and engineStarted is cleared either way.
	   				thread.stopSignal.tryAcquire( 2, TimeUnit.SECONDS );
				}
	   			catch( Exception e ) {}
	    		
	    		engineStarted = false;
	    	}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    }


	/**
	 * A JSON_EVENT carries package, class, widget_id and a params string of settings to
	 * merge.
	 */
	@Override
    public void onEvent( String source, com.gartalin.engine.VireEvent event ) 
    {
		// Only JSON events are handled; other event ids are ignored.
		if( event.id == VireEvent.JSON_EVENT ) 
		{
			JSONObject object = null;
		
			String cfg = new String( event.data );
			
			try 
			{
				// Malformed JSON in the event or in the stored value drops the event silently
				// through the catch below.
				object = new JSONObject( cfg );
				
				String pkg = object.optString( "package" );
				String cls = object.optString( "class" );
				// The "-2" default matches initializeEngine, so both methods build the same
				// preference key for a widget without an id.
				String widget_id = object.optString( "widget_id", "-2" );
				String params = object.optString( "params" );
				
				if( pkg == null ||
				    cls == null || 
				    widget_id == null ||
				    params == null ) 
				{
					return;
				}
				
				// For example, package "p", class "C" and no widget_id give the key "p:C:-2".
				String name = pkg + ':' + cls + ':' + widget_id;
				
				SharedPreferences prefs = this.getSharedPreferences( "com.gartalin.vire_life_engine.widget_prefs", Context.MODE_PRIVATE );
	
				String value = prefs.getString( name, null ); 
				JSONObject impl_object = null; 
				
				if( value != null ) 
				{
					impl_object = new JSONObject( value );
				}
				
				else 
				{
					impl_object = new JSONObject();
				}
				
				// Each key in params overwrites the stored one. Stored {"a":1,"b":2} with params
				// {"b":5,"c":3} becomes {"a":1,"b":5,"c":3}.
				JSONObject updated_object = new JSONObject( params );
				
				// merge
				
				Iterator<String> iter = updated_object.keys();
				while( iter.hasNext() ) 
				{
					String key = iter.next();
					impl_object.put( key, updated_object.get( key ) );
				}
				
				String impl_cfg = impl_object.toString(); 
				
				// Writes only when the serialized text differs from what was read. commit writes
				// synchronously.
				if( !impl_cfg.equals( value )) 
				{
					android.content.SharedPreferences.Editor edit = prefs.edit(); 
					
					edit.putString( name, impl_cfg );
					
					edit.commit();
				}
			}
			
			catch (JSONException e) {}
		}
    }


	@Override
	public void onListening( String source ) 
	{
	}

	
	@Override
	public void onIgnore( String source ) 
	{
	}

	
    /**
     * Returns the new surface id, or -1 if an exception escapes before an id is assigned. The
     * incoming config is merged with stored preferences, the engine is started on first use, and
     * the merged config is applied to the surface.
     */
    public int initializeEngine( String config, IVireWidgetCallbackInterface cb )
    {
		int surface_id = -1;
		
        debugLock.lock();
		try 
		{
    		try
    		{
    			// Linking lets binderDied run when this client's process dies. If the client is
    			// already dead, a warning is logged and the client still gets an id.
    			cb.asBinder().linkToDeath( binder, 0 );
    		} 
    		
    		catch ( Exception ev ) {Log.w( "VireViewInterface", "Client already dead" );}
    		
            // The id is taken before the config is parsed, so even a bad config yields an id and a
            // callback entry.
            surface_id = nextSurfaceId++;
			try 
			{
				JSONObject object = new JSONObject( config );
				
				// getString throws when package or class is missing. The JSONException is caught
				// below, and the raw config goes to the engine unchanged.
				String pkg = object.getString( "package" );
				String cls = object.getString( "class" );
				String widget_id = object.optString( "widget_id", "-2" );
				
				String name = pkg + ':' + cls + ':' + widget_id;  
				boolean initial_init = object.optBoolean( "initial_init", true);
				
				SharedPreferences prefs = this.getSharedPreferences( "com.gartalin.vire_life_engine.widget_prefs", Context.MODE_PRIVATE );

				String value = prefs.getString( name, null ); 
				JSONObject impl_object = null;
				
				// Try to load previous settings if we got them
				boolean valid = false; 
				// There are three cases. Stored JSON that parses is used, and is overwritten key
				// by key with the new config only when initial_init is true, which is the default.
				// Stored text that does not parse is replaced by the new config. No stored value
				// also means the new config is used.
				if( value != null ) 
				{
					try 
					{
						impl_object = new JSONObject( value );
						valid = true;
					}
					
					catch (JSONException e) 
					{
						// Stale object, invalidate
						impl_object = object;
					}
				}
				
				else 
				{
					impl_object = object;
				}
				
				// Merge the new configuration into the stored one
				if( initial_init && valid ) 
				{
					Iterator<String> iter = object.keys();
					while( iter.hasNext() ) 
					{
						String key = iter.next();
						impl_object.put( key, object.get( key ) );
					}
				}
				
				String impl_cfg = impl_object.toString(); 
				
				if( !impl_cfg.equals( value )) 
				{
					android.content.SharedPreferences.Editor edit = prefs.edit(); 
					
					edit.putString( name, impl_cfg );
					
					edit.commit();
				}			
				
				// From here on the engine receives the merged config, not the client's raw text.
				config = impl_cfg;
			}
			
			catch (JSONException e) 
			{}
    		
    		if( engineThread == null ) 
    		{
    			engineThread = new EngineLooperThread( config );
    		}
            
			if( !engineStarted ) 
			{	
				EngineLooperThread thread = engineThread;
				// A restart in the same process starts with this client's config, not the first one's.
				thread.config = config;
				
	    		try
	    		{
					// Drained so a stale permit cannot satisfy either acquire below early.
					thread.startSignal.drainPermits();
					
					if( !thread.isAlive() ) 
					{
						thread.start();
						// Waits for run to release startSignal once its handler exists.
						thread.startSignal.acquire();
					}
					
					// An engine already exists, so the permit is released here and the acquire
					// below returns at once. Each such restart is counted in pendingCount.
					if( engine != null ) 
					{
						thread.pendingCount++;
						thread.startSignal.release();
					}
					else 
					{ 
						// With no engine yet, a start task is posted to the looper thread.
						thread.handler.post(  new EngineStartTask(thread) );
					}
					
					// On the posted-task path this blocks, with no timeout, until startSignal
					// receives a permit from outside this method.
					thread.startSignal.acquire();
					
				} 
	    		
				catch (Exception e) {}
				
				// The flag is set even if the handshake threw, because that exception is swallowed
				// above.
				engineStarted = true;
				
				// Registering makes onEvent receive "vire.widget_preferences" events. Any
				// exception from here to the end of the block reaches the outer catch.
				engine.registerListener("vire.widget_preferences", service );
			}

			// Runs for every client, not just the first, so each surface id gets its own config.
			engine.setViewParameters( surface_id, config ); 
		} 
		
		catch( Exception e ) 
		{
			Log.e( "VireViewInterface", "Initialization failed: " + e );
			e.printStackTrace();
			Log.e( "VireViewInterface", "Restarting engine" );
			// Any failure in this block ends the process with status 0. With START_STICKY, Android
			// may recreate the service later.
			System.exit( 0 );
		}
		
		finally
    	{
    	    // Runs on every path that reaches the finally block, so the callback is recorded even
    	    // when setup failed without exiting.
    	    callbacks.put( surface_id, cb );
        	debugLock.unlock();
        }
    	  	
		return surface_id;
    };
    
    public void setSurface( int surface_id, android.view.Surface surface, int width, int height )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.setSurface( surface_id, surface, width, height ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };
    
    /**
     * Same as the Surface overload, for callers that hold a SurfaceHolder.
     */
    public void setSurface( int surface_id, SurfaceHolder surface, int width, int height )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.setSurface( surface_id, surface, width, height ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };
    
    public void destroySurface( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.destroySurface( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };
    
    public void requestFrame( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.requestFrame( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    public void forceFrame( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.forceFrame( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    /**
     * Returns null when there is no engine or the engine call throws.
     */
    public Bitmap getHWBitmap( int surface_id )
    {
        debugLock.lock();
    	Bitmap bitmap = null; 
    			
    	try 
    	{
    		if( engine != null )
    		{
    			bitmap = engine.getHWBitmap( surface_id );
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }

        return bitmap;
    };
    
    
    /**
     * VireTouch runs without debugLock, then requestFrame takes the lock. It returns true even
     * when VireTouch throws.
     */
    public boolean onTouchEvent( int surface_id, android.view.MotionEvent event )
    {
    	try 
    	{
            VireTouch.event( surface_id, event );
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
    	
    	requestFrame( surface_id );

        return true;
    }

    public void setVisibility(int surface_id, boolean visible )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.setVisibility( surface_id , visible ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    /**
     * Unlinks and drops the client callback before telling the engine, so a later death of that
     * client no longer reaches binderDied through this entry.
     */
    public void removeSurface( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
            IVireWidgetCallbackInterface cb = callbacks.get( surface_id );
            if( cb != null ) 
            {
            	cb.asBinder().unlinkToDeath( binder, 0 );
            	callbacks.remove( surface_id );
            }
    		
    		if( engine != null )
    		{
    	        engine.removeSurface( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    public void setGlobalOffset(int surface_id, int x, int y, boolean dirty )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.setGlobalOffset( surface_id, x, y, dirty ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };
    
    public void setFocus( int surface_id, boolean focused )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.setFocus( surface_id, focused ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    public void preDraw( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.preDraw( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    public void textureUpdated( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        engine.textureUpdated( surface_id ); 
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    };

    /**
     * The finally block unlocks before the engine's result is returned. Control reaches the
     * warning below only when there is no engine or the call threw.
     */
    public String getUIHierarchyJSON( int surface_id )
    {
        debugLock.lock();
    	try 
    	{
    		if( engine != null )
    		{
    	        return engine.getUIHierarchyJSON( surface_id );
    		}
    	} 
    	
        catch( Exception e ) 
        {
            Log.e( "VireViewInterface", "STACK" );
            e.printStackTrace();
        }
        
    	finally
    	{
        	debugLock.unlock();
        }
    	
    	Log.w( "VireViewInterface", "getUIHierarchyJSON failed" );
    	
    	return null;
    };

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // The cast to T is erased, so any Throwable, checked or not, is thrown from here. The
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

    
	/**
	 * Read only by the lookup loop in onCreate.
	 */
	private static final byte[] lookupNameBytes = 
		{  109, -43,  -51, 102, -21,  2, -22, -5, -2, -3, 46, -61, 
		  -20,  -7,  -14,   7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4 };
}
