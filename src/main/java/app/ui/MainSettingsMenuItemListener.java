/*
 * Opens the preferences activity class given by the caller when a menu item is clicked, always
 * with the settings key main.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.gartalin.engine.VireActivity;

//Open the main settings from a menu item
public final class MainSettingsMenuItemListener implements MenuItem.OnMenuItemClickListener {
	private VireActivity activity;
	private Context context;
	private Class preferenceClass;
	
	public MainSettingsMenuItemListener( VireActivity _activity, Context _context, Class _preferenceClass ) {
		activity = _activity;
		context = _context;
		preferenceClass = _preferenceClass;
	}
	
	public final boolean onMenuItemClick(MenuItem item) {
		Intent prefsActivity = new Intent( context, preferenceClass );
		// Same extra key that StartPreferencesRunnable fills with a caller-chosen key.
		prefsActivity.putExtra( "settings_key", "main" );
		activity.startActivity( prefsActivity );
		// Returning true tells Android the click was handled.
		return true;
	}
}
