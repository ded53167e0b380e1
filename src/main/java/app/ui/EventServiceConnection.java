/*
 * Tracks the bind state of the event system service on the VireStaticSurfaceView held by the
 * owner. Both callbacks do nothing once viewRef yields null, and change the state only under the
 * view's lock. On connect the state becomes 2, or 0 for a null binder.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gartalin.VireStaticSurfaceView;

//Service connection that tracks the bind state of the event system service
public final class EventServiceConnection implements ServiceConnection {
	private VireStaticSurfaceView.ConnectionHolder owner;

	public EventServiceConnection( VireStaticSurfaceView.ConnectionHolder _owner ) {
		owner = _owner;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		VireStaticSurfaceView parent = owner.viewRef.get();
		if ( parent == null ) return;
		synchronized ( VireStaticSurfaceView.getLock( parent ) ) {
			// A null binder means binding failed
			VireStaticSurfaceView.setEventBindState( parent, service == null ? 0 : 2 );
		}
	}

	public final void onServiceDisconnected(ComponentName className) {
		VireStaticSurfaceView parent = owner.viewRef.get();
		if ( parent == null ) return;
		synchronized ( VireStaticSurfaceView.getLock( parent ) ) {
			// State 0 is set before connectServicesOf runs, and both happen under the same lock.
			VireStaticSurfaceView.setEventBindState( parent, 0 );
			VireStaticSurfaceView.connectServicesOf( parent, false );
		}
	}
}
