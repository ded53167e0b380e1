/*
 * Service connection for a VireStaticSurfaceView reached through its connection holder. On connect
 * it stores the service callback, asks it to restart and sets bind state 2. On disconnect it
 * clears the callback, sets state 0 and calls connectServicesOf on the view. All view updates run
 * under the view's lock.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.app_widget.IVireServiceCallback;

//Service connection that attaches the service callback to the surface view
public final class SurfaceServiceConnection implements ServiceConnection {
	private VireStaticSurfaceView.ConnectionHolder owner;

	public SurfaceServiceConnection( VireStaticSurfaceView.ConnectionHolder _owner ) {
		owner = _owner;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder service) {
		VireStaticSurfaceView parent = owner.viewRef.get();
		// If the holder no longer yields a view, the callback is ignored entirely.
		if ( parent == null ) return;
		synchronized ( VireStaticSurfaceView.getLock( parent ) ) {
			// A null binder leaves the callback untouched and resets the bind state to 0.
			if ( service == null ) {
				//binding failed..
				VireStaticSurfaceView.setConfigBindState( parent, 0 );
				return;
			}
			
			VireStaticSurfaceView.setServiceCallback( parent, IVireServiceCallback.Stub.asInterface( service ) );
			// The null check covers asInterface returning null for a binder it cannot wrap.
			if ( VireStaticSurfaceView.getServiceCallback( parent ) != null ) {
				// Any exception from restart is swallowed, so the bind state still reaches 2.
				try { VireStaticSurfaceView.getServiceCallback( parent ).restart(); } catch ( Exception e ) {  }
			}
			// State 2 is set last and under the lock, so other code holding the lock sees the
			// callback before the state.
			VireStaticSurfaceView.setConfigBindState( parent, 2 );
		}
	}
	
	public final void onServiceDisconnected(ComponentName className) {
		VireStaticSurfaceView parent = owner.viewRef.get();
		if ( parent == null ) return;
		// Callback and bind state are cleared before connectServicesOf runs, inside the same
		// lock.
		synchronized ( VireStaticSurfaceView.getLock( parent ) ) {
			VireStaticSurfaceView.setServiceCallback( parent, null );
			VireStaticSurfaceView.setConfigBindState( parent, 0 );
			// Called with false; the reconnect happens while the lock is still held.
			VireStaticSurfaceView.connectServicesOf( parent, false );
		}
	}
}
