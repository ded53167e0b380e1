/*
 * Runnable that opens the activity's preferences class for one settings key. It passes an instance
 * id and a values string along as intent extras.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VireMenuListener;

//Start a preferences menu item preference activity
public final class StartPreferencesRunnable implements Runnable {
	private VireMenuListener listener;
	private VireActivity activity;
	private String settingsKey, instanceId, values;
	
	public StartPreferencesRunnable( VireMenuListener _listener, VireActivity _activity, String _settingsKey,
			String _instanceId, String _values )
	{
		listener = _listener;
		activity = _activity;
		settingsKey = _settingsKey;
		instanceId = _instanceId;
		values = _values;
	}
	
	/**
	 * Run later, so the application context and preferences class are fetched at run time.
	 */
	public final void run() {
		Context context = activity.getApplicationContext();
		Class prefClass = activity.getPreferencesClass();
		Intent prefsActivity = new Intent( context, prefClass );
		// Same settings_key extra that MainSettingsMenuItemListener sets to main; here it carries
		// the caller's key.
		prefsActivity.putExtra( "settings_key", settingsKey );
		prefsActivity.putExtra( "instance_id", instanceId );
		// All three extras are forwarded unchanged, including null if the constructor received
		// null.
		prefsActivity.putExtra( "values", values );
		activity.startActivity( prefsActivity );
	}
}
