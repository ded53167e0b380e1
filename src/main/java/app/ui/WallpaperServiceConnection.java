/*
 * Service connection for a wallpaper engine reached through its connection holder. On connect it
 * takes the view interface from the local binder and sets bind state 2. It then initializes the
 * engine, stores the returned view id and attaches the surface. On disconnect it clears the
 * interface, sets the view id to -1 and the bind state to 0.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gartalin.engine.VireViewInterface;
import com.gartalin.wallpaper.VireWallpaperServiceBase;

//Service connection that attaches the view interface to the wallpaper engine
public final class WallpaperServiceConnection implements ServiceConnection {
	private VireWallpaperServiceBase.WallpaperEngine.ConnectionHolder owner;

	public WallpaperServiceConnection( VireWallpaperServiceBase.WallpaperEngine.ConnectionHolder _owner ) {
		owner = _owner;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder service) {
		VireWallpaperServiceBase.WallpaperEngine parent = owner.engineRef.get();
		// If the holder no longer yields an engine, the callback is ignored.
		if ( parent == null ) return;
		
		// A null binder only resets the bind state to 0.
		if ( service == null ) {
			//binding failed..
			VireWallpaperServiceBase.WallpaperEngine.setBindState( parent, 0 );
			return;
		}
		
		// The cast requires the binder to be a VireViewBinder; a binder of any other type throws
		// ClassCastException here.
		VireWallpaperServiceBase.WallpaperEngine.setViewInterface( parent, ( (VireViewInterface.VireViewBinder)service).getInterface() );
		// The bind state becomes 2 before initializeEngine runs.
		VireWallpaperServiceBase.WallpaperEngine.setBindState( parent, 2 );
		// The view id comes from initializeEngine, so the surface is attached only after the id is
		// stored.
		VireWallpaperServiceBase.WallpaperEngine.setViewId( parent, VireWallpaperServiceBase.WallpaperEngine.initializeEngine( parent ) );
		VireWallpaperServiceBase.WallpaperEngine.attachSurface( parent );
	}
	
	public final void onServiceDisconnected(ComponentName className) {
		VireWallpaperServiceBase.WallpaperEngine parent = owner.engineRef.get();
		if ( parent == null ) return;
		
		VireWallpaperServiceBase.WallpaperEngine.setViewInterface( parent, null );
		// -1 marks that no view id is held.
		VireWallpaperServiceBase.WallpaperEngine.setViewId( parent, -1 );
		VireWallpaperServiceBase.WallpaperEngine.setBindState( parent, 0 );
	}
}
