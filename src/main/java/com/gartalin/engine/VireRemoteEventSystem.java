/*
 * Bound Android service that exposes the engine's event system to other processes through a
 * binder. Remote clients send events and register listeners under string ids, and events for a
 * registered id are forwarded to that client's IVireEventListener. All state is static: one
 * renderer, the registered listeners, listeners waiting for a renderer, and the binder. Renderer
 * access is guarded by lock. Listeners that register before setRenderer supplies a renderer are
 * queued and attached once it arrives, and binder death notices and unbinding remove listeners
 * whose process has gone.
 */
package com.gartalin.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class VireRemoteEventSystem extends Service implements IBinder.DeathRecipient, VireEventListener {

    /**
     * Holds only a weak reference to the service. Once the service is collected, each call does
     * nothing. The calls arrive on binder threads.
     */
    static final class RemoteBinder extends IVireEventSystemInterface.Stub
    {
        WeakReference<VireRemoteEventSystem> owner;

        public final void sendEvent(String uri, int id, byte[] data)
        {
            VireRemoteEventSystem service = owner.get();
            if (service != null) {
                service.sendEvent(uri, id, data);
            }
        }

        public final void registerListener(String uri, IVireEventListener listener)
        {
            VireRemoteEventSystem service = owner.get();
            if (service != null) {
                service.registerListener(uri, listener);
            }
        }

        public final void unregisterListener(String uri, IVireEventListener listener)
        {
            VireRemoteEventSystem service = owner.get();
            if (service != null) {
                service.unregisterListener(uri, listener);
            }
        }
    }

    private static volatile VireRenderer renderer = null; // renderer is only accessed on synchronize(lock) locks
    private static final Object lock = new Object();
    /**
     * Set in the constructor to the most recently created service. It serves both as the death
     * recipient for client binders and as the listener registered with the renderer.
     */
    private static VireRemoteEventSystem instance = null;
    /**
     * Only one listener is kept per id. Registering again with the same id replaces the earlier
     * listener.
     */
    private static ConcurrentHashMap<String, IVireEventListener> listeners = new ConcurrentHashMap<String, IVireEventListener>();
    private static ConcurrentHashMap<String, IVireEventListener> pendingListeners = new ConcurrentHashMap<String, IVireEventListener>();
    /**
     * A single binder is shared, and onBind repoints its owner at the current service.
     */
    private static RemoteBinder binder = new RemoteBinder();

    @Override public void onCreate() {
        super.onCreate();
    }

    // binding
    @Override public IBinder onBind(Intent intent) {
        binder.owner = new WeakReference<VireRemoteEventSystem>(this);
        return binder;
    }

    @Override public boolean onUnbind(Intent intent)
    {
        cleanupDeadListeners();
        // Returning false means onRebind will not be called when clients bind again.
        return false;
    }

    // starting
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        synchronized(lock) {
            // Detaches this service from the renderer for every registered id before clearing, so
            // the renderer stops delivering events to it.
            if (renderer != null) {
                Iterator<String> keyIt = listeners.keySet().iterator();
                while(keyIt.hasNext()) {
                    renderer.removeListenerForRenderer(keyIt.next(), instance);
                }
            }
        }

        listeners.clear();
    }

    private static void cleanupDeadListeners()
    {
        synchronized(lock) {
            Iterator<String> it = listeners.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                IVireEventListener listener = listeners.get(key);

                IBinder binder = listener.asBinder();
                // A null binder is skipped. A dead one is detached from the renderer and removed
                // from the map through the key iterator.
                if (binder != null && !binder.isBinderAlive()) {
                    if (VireRemoteEventSystem.renderer != null) {
                        VireRemoteEventSystem.renderer.removeListenerForRenderer(key, VireRemoteEventSystem.instance);
                    }

                    it.remove();
                }
            }
        }
    }

    public void sendEvent(String uri, int id, byte[] data) {
        synchronized(lock) {
            // Events from remote clients are dropped while no renderer is set.
            if (renderer != null) {
                VireEventSystem.sendEvent(uri, id, data, false);
            }
        }
    }

    public void registerListener(String id, IVireEventListener listener) {
        synchronized(lock) {
            if (renderer != null) {
                try {
                    // The death link comes first so binderDied can clean up later. If the client
                    // has already died, linkToDeath throws and the listener is not registered.
                    listener.asBinder().linkToDeath(instance, 0);
                } catch (RemoteException ext) {
                    return;
                }

                renderer.addListenerForRenderer(id, instance);
                listeners.put(id, listener);
            } else {
                // Without a renderer the listener waits in the queue until setRenderer attaches
                // it.
                pendingListeners.put(id, listener);
            }
        }
    }

    public void unregisterListener(String id, IVireEventListener listener) {
        // A listener still waiting in pendingListeners is dropped from the queue.
        if (listeners.containsKey(id))  {
            // Unlinks the binder of the listener passed in. That should be the same object that
            // registered under this id.
            listener.asBinder().unlinkToDeath(instance, 0);
            synchronized(lock) {
                if (renderer != null) {
                    renderer.removeListenerForRenderer(id, instance);
                }
            }
            listeners.remove(id);
        } else if (pendingListeners.remove(id) == null) {
            Log.w("VireRemoteEventSystem", "No such queue registered: " + id);
        }
    }

    public VireRemoteEventSystem() {
        instance = this;
    }

    /**
     * Setting null only stores null, and queued listeners keep waiting. A non-null renderer
     * attaches each queued listener whose death link succeeds. The queue is then cleared, so a
     * listener whose process died while queued is discarded.
     */
    public static void setRenderer(VireRenderer renderer) {
        synchronized(lock) {
            VireRemoteEventSystem.renderer = renderer;
        }

        if (renderer == null) return;

        synchronized(lock) {
            Iterator<String> keyIt = pendingListeners.keySet().iterator();
            while(keyIt.hasNext()) {
                String key = keyIt.next();
                IVireEventListener listener = pendingListeners.get(key);

                try {
                    listener.asBinder().linkToDeath(VireRemoteEventSystem.instance, 0);
                } catch (RemoteException ext) {
                    continue;
                }

                VireRemoteEventSystem.renderer.addListenerForRenderer(key, instance);
                listeners.put(key, listener);
            }
        }

        pendingListeners.clear();
    }

    public void onListening(String id){}
    public void onIgnore(String id){}

    /**
     * The renderer calls this for ids attached through addListenerForRenderer. A RemoteException
     * from a dead client is ignored here, and binderDied takes care of removing that client.
     */
    public void onEvent(String id, VireEvent event) {
        IVireEventListener listener = listeners.get(id);
        if (listener == null || binder == null) return;

        try {
            listener.receiveEvent(id, event.id, event.data);
        } catch (RemoteException e) {
        }

    }

    /**
     * The death notice does not say which binder died, so every listener is rescanned.
     */
    public void binderDied() {
        cleanupDeadListeners();
    }
}
