package com.gartalin.engine;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.service.VireAppChangeListener;
import com.gartalin.service.VireBatteryStatus;
import com.gartalin.service.VireBluetooth;
import com.gartalin.service.VireColorPickerDialog;
import com.gartalin.service.VireGps;
import com.gartalin.service.VireIconPackListener;
import com.gartalin.service.VireInAppBilling;
import com.gartalin.service.VireMenuListener;
import com.gartalin.service.VirePhone;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePictureSelector;
import com.gartalin.service.VirePreferencesPresetListener;
import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.service.VireShortcutListener;
import com.gartalin.service.VireSoundsRemote;
import com.gartalin.service.VireStatusBarListener;
import com.gartalin.service.VireWallpaper;
import com.gartalin.service.VireWeather;
import com.gartalin.service.VireWifi;
import com.gartalin.tools.VireApps;
import com.gartalin.tools.VireNativeWidgets;

import app.ui.MainSettingsMenuItemListener;
import app.ui.SystemUiVisibilityListener;
import app.ui.WallpaperEnabledRunnable;

/**
 * The app's main window: the engine view over the widget layout. It registers the engine's
 * service components, serves them as the current activity and hands each activity result to the
 * component that asked for it.
 */
public class VireActivity extends Activity
{
	/**
	 * The open main window, null when there is none; VireGLEngine.getActivity returns it.
	 */
	static VireActivity current = null;

	/**
	 * Request code of the wallpaper chooser, and its result code when a wallpaper was picked.
	 */
	private static final int PICK_WALLPAPER = 8;
	private static final int WALLPAPER_PICKED = 1447843664;

	private VireStaticSurfaceView view = null;
	private WallpaperManager wallpaperManager = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		current = this;

		// The engine creates the registered components when the engine view first binds it
		VireServiceList.registerServices( new Class[] {
				VireAppChangeListener.class, VireBatteryStatus.class, VireBluetooth.class,
				VireColorPickerDialog.class, VireGps.class, VireIconPackListener.class,
				VireInAppBilling.class, VireMenuListener.class, VirePhone.class,
				VirePictureLoader.class, VirePictureSelector.class, VirePreferencesPresetListener.class,
				VirePreferencesProfileListener.class, VireShortcutListener.class, VireSoundsRemote.class,
				VireStatusBarListener.class, VireWallpaper.class, VireWeather.class, VireWifi.class } );

		setContentView( R.layout.activity_main );
		view = (VireStaticSurfaceView) findViewById( R.id.vireLauncherView );

		// Keep the navigation bar hidden; the listener hides it again after it was shown
		View decor = getWindow().getDecorView();
		int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decor.setSystemUiVisibility( flags );
		decor.setOnSystemUiVisibilityChangeListener( new SystemUiVisibilityListener( this, decor, flags ) );
	}

	@Override
	protected void onDestroy()
	{
		if( current == this )
		{
			current = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.options_menu, menu );
		menu.findItem( R.id.Settings ).setOnMenuItemClickListener(
				new MainSettingsMenuItemListener( this, getApplicationContext(), getPreferencesClass() ) );
		return true;
	}

	/**
	 * Each request code goes to the component that started the request.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode )
		{
		case 4:
			VirePictureSelector selector = (VirePictureSelector) VireServiceList.getRunningService( "VirePictureSelector" );
			if( selector != null )
				selector.onActivityResult( requestCode, resultCode, data );
			return;
		case 0x20:
			VireShortcutListener shortcuts = (VireShortcutListener) VireServiceList.getRunningService( "VireShortcutListener" );
			if( shortcuts != null )
				shortcuts.onActivityResult( requestCode, resultCode, data );
			return;
		case 128:
			VirePreferencesProfileListener profiles = (VirePreferencesProfileListener) VireServiceList.getRunningService( "VirePreferencesProfileListener" );
			if( profiles != null )
				profiles.onActivityResult( requestCode, resultCode, data );
			return;
		case 16:
			VireInAppBilling billing = (VireInAppBilling) VireServiceList.getRunningService( "VireInAppBilling" );
			if( billing != null )
				billing.handleActivityResult( requestCode, resultCode, data );
			return;
		case PICK_WALLPAPER:
			if( resultCode == WALLPAPER_PICKED && data != null )
				applyWallpaper( data.getStringExtra( "wallpaper" ) );
			return;
		}

		// Widget requests are told apart by their low byte: 1 configure, 2 pick, 64 bind
		int widgetRequest = requestCode & 0xFF;
		VireGLEngine engine = VireViewInterface.getEngine();
		VireApps apps = engine != null ? engine.getApps() : null;
		VireNativeWidgets widgets = apps != null ? VireApps.getHost( apps ) : null;
		if( widgets != null && ( widgetRequest == 1 || widgetRequest == 2 || widgetRequest == 64 ) )
			widgets.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Puts the chosen asset picture on the wallpaper and lets the engine load it.
	 */
	private void applyWallpaper( String name )
	{
		VireWallpaper wallpaper = getWallpaperInstance();
		if( wallpaper == null || name == null || name.length() == 0 )
			return;

		try
		{
			wallpaper.setWallpaper( getApplicationContext(), name );
		}
		catch( Throwable e )
		{
			Log.e( "VireActivity", "Can't set wallpaper " + name + ": " + e );
			return;
		}
		wallpaper.storeCurrentWallpaperInfo();
		VireJNI.wallPaperUpdated();
		setUseOfVireWallpaper( true );
	}

	public WallpaperManager getWallpaperManager()
	{
		if( wallpaperManager == null )
		{
			wallpaperManager = WallpaperManager.getInstance( this );
		}
		return wallpaperManager;
	}

	/**
	 * The engine view.
	 */
	public View getView()
	{
		return view;
	}

	public VireWallpaper getWallpaperInstance()
	{
		return (VireWallpaper) VireServiceList.getRunningService( "VireWallpaper" );
	}

	public Class getPreferencesClass()
	{
		return VirePreferences.class;
	}

	public void setEngineConfiguration( String key, String value )
	{
		VireJNI.eventConfigurationChange( key, value );
	}

	/**
	 * With the Vire wallpaper the engine draws the picture itself, so the system wallpaper is
	 * no longer shown behind the window.
	 */
	public void setUseOfVireWallpaper( boolean use )
	{
		runOnUiThread( new WallpaperEnabledRunnable( null, this, !use ) );
	}

	public void pickWallpaper()
	{
		startActivityForResult( new Intent( this, VireWallpaperChooser.class ), PICK_WALLPAPER );
	}

	public void bringGLSurfaceFront()
	{
		if( view != null )
		{
			view.bringToFront();
		}
	}
}
