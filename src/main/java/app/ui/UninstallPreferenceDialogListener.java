/*
 * Dialog handler that sends an uninstall event naming the package held by the preference, then
 * finishes that preference's screen.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.tools.VireUninstallPreference;

import org.json.JSONException;
import org.json.JSONObject;

//Request the app uninstall and close the preferences
public final class UninstallPreferenceDialogListener implements DialogInterface.OnClickListener {
	private VireUninstallPreference preference;
	
	public UninstallPreferenceDialogListener( VireUninstallPreference _preference ) {
		preference = _preference;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		// A JSON failure only skips the event; the screen is finished either way.
		try {
			JSONObject json = new JSONObject();
			json.put( "package_name", VireUninstallPreference.getAppPackage( preference ) );
			// Sent as a JSON event under the name vire.uninstall_app.
			VireEventSystem.sendEvent( "vire.uninstall_app", VireEvent.JSON_EVENT, json.toString() );
		} catch ( JSONException e ) {  }
		// Runs outside the try, so it happens even when the event was not sent.
		VireUninstallPreference.getPreferences( preference ).finish();
	}
}
