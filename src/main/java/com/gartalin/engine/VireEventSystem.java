/*
 * Routes events between Java listeners and the native engine by subject name. Java keeps its own
 * map from subject to listeners and guards it by synchronizing on that map. The first listener for
 * a subject registers the subject natively, and removing the last one unregisters it. Outgoing
 * events go straight to VireJNI; incoming ones arrive through eventCallback, which passes them to
 * the mapped listeners. Every native call catches UnsatisfiedLinkError, so without the native
 * library the Java side still works and the queries return false or 0.
 */
package com.gartalin.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VireEventSystem {
	
	/**
	 * While a subject is a key here its list is never empty: the list is created on the first
	 * register and removed as soon as it empties.
	 */
	private static HashMap<String, List<VireEventListener>> listeners = new HashMap<String, List<VireEventListener>>();
	
	public static void registerListener(String subject, VireEventListener listener) {
		/*
		 * The native listener is registered only once per subject, when the
		 * first Java listener for that subject is added
		 */
		synchronized (listeners) {
			if (!listeners.containsKey(subject) ) {
				listeners.put(subject, new ArrayList<VireEventListener>());
				try {
					VireJNI.registerListener(subject);
				} catch (UnsatisfiedLinkError e) {}
			}
			
			List<VireEventListener> list = listeners.get(subject);
			// A listener already in the list is not added twice, but onListening below still runs
			// on every call.
			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
		
		 // Called outside the lock, so the callback runs without the map held.
		 listener.onListening(subject);
	}
	
	public static boolean unregisterListener(String subject, VireEventListener listener) {
		// Returns true when the subject ends with no listeners, including when it was never
		// registered. onIgnore runs even if this listener was not in the list.
		boolean empty = true;
		
		synchronized (listeners) {
			if (listeners.containsKey(subject)) {
				List<VireEventListener> list = listeners.get(subject);
				list.remove(listener);
				
				/* Close the receiving end if no more listeners remain */
				if (listeners.get(subject).isEmpty()) {
					listeners.remove(subject);
					try {
						VireJNI.unregisterListener(subject);
					} catch (UnsatisfiedLinkError e) {}
				}
				else {
					empty = false;
				}
			}
		}
		
		listener.onIgnore(subject);
		
		return empty;
	}
	
	public static boolean sendEvent(String subject, int id, byte[] data, boolean async) {
		boolean ret;
		try {
			ret = VireJNI.sendEvent(subject, id, data, async);
		} catch (UnsatisfiedLinkError e) {
			ret = false;
		}
		return ret;
	}
	
	public static boolean sendEvent(String subject, int id, String data) {
		// getBytes uses the platform default charset. This overload always sends synchronously.
		byte[] bytes = data.getBytes();
		return sendEvent(subject, id, bytes, false);
	}
	
	public static boolean sendEvent(String subject, int id, String data, boolean async) {
		byte[] bytes = data.getBytes();
		return sendEvent(subject, id, bytes, async);
	}
	
	public static boolean sendJSONEvent(String subject, JSONObject obj) {
		return sendEvent(subject, VireEvent.JSON_EVENT, obj.toString(), false);
	}
	
	public static boolean sendJSONEvent(String subject, JSONObject obj, boolean async) {
		return sendEvent(subject, VireEvent.JSON_EVENT, obj.toString(), async);
	}
	
	public static void setMaxEventCount(String subject, int count) {
		try {
			VireJNI.setMaxEventCount(subject, count);
		} catch (UnsatisfiedLinkError e) {}
	}
	
	public static int getEventCount(String subject) {
		int ret;
		
		try {
			ret = VireJNI.getEventCount(subject);
		} catch (UnsatisfiedLinkError e) {
			ret = 0;
		}
		return ret;
	}
	
	public static int getListenerCount(String subject) {
		int ret;
		
		try {
			ret = VireJNI.getListenerCount(subject);
		} catch (UnsatisfiedLinkError e) {
			ret = 0;
		}
		return ret;
	}
	
	public static int getEnabledListenerCount(String subject) {
		int ret;
		
		try {
			ret = VireJNI.getEnabledListenerCount(subject);
		} catch (UnsatisfiedLinkError e) {
			ret = 0;
		}
		return ret;
	}
	
	public static void receiveEvents() {
		receiveEvents(false);
	}

	public static void receiveEvents(boolean update) {
		try {
			VireJNI.receiveEvents(update);
		} catch (UnsatisfiedLinkError e) {}
	}
	
	
	// Dispatches an event to every Java listener registered for the subject
	public static void eventCallback(String subject, int id, byte[] data) throws Throwable {
		// The lock is held for the whole dispatch, so other threads cannot register, unregister or
		// shut down until every listener has run. The same thread may re-enter because Java
		// monitors are reentrant.
		synchronized (listeners) {
			if (listeners.containsKey(subject)) {
				// A copy, so a listener may register or unregister itself from inside onEvent.
				Iterator<VireEventListener> i = new ArrayList<VireEventListener>(listeners.get(subject)).iterator();
				VireEvent event = new VireEvent();
				event.id = id;
				event.data = data;
				while (i.hasNext() ) {
					try {
						i.next().onEvent(subject, event);
					} catch (Exception e) {
						Log.e("VireEventSystem", "Listener of " + subject + " failed: " + e.getMessage());
						Log.e("VireEventSystem", Log.getStackTraceString(e));
					}
				} // end while (i.hasNext() )
			}
		} // end synchronized (listeners)
	}
	
	public static void shutdown() {
		synchronized (listeners) {
			// Empties every list and the map; it makes no native unregister calls and no onIgnore
			// callbacks.
			for (List<VireEventListener> list : listeners.values()) {
				list.clear();
			}
			listeners.clear();
		}
	}
}
