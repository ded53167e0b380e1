/*
 * Dialog handler that wipes the default shared preferences except the keys listed by the reset
 * preference. It then restarts that preference's activity with its own intent so the screen
 * reloads the new values.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartalin.tools.VireResetPreference;

import java.util.Map;

//Reset preferences, keeping the listed keys, and restart the activity
public final class ResetPreferencesDialogListener implements DialogInterface.OnClickListener {
	private VireResetPreference preference;
	
	public ResetPreferencesDialogListener( VireResetPreference _preference ) {
		preference = _preference;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( VireResetPreference.getApplicationContext( preference ) );
		SharedPreferences.Editor editor = preferences.edit();
		// The snapshot is taken before clear, so kept values are read from it.
		Map<String,?> allPreferences = preferences.getAll();
		editor.clear();
		for ( String key : VireResetPreference.getKeys( preference ) ) {
			// Kept keys must hold strings or be absent; any other stored type makes this cast
			// throw ClassCastException.
			editor.putString( key, (String)( allPreferences.get( key ) ) );
		}
		// commit writes synchronously, so the values are stored before the activity restarts.
		editor.commit();
		VireResetPreference.getActivity( preference ).finish();
		// Passing 0, 0 after both finish and startActivity suppresses the close and reopen
		// animations.
		VireResetPreference.getActivity( preference ).overridePendingTransition( 0, 0 );
		VireResetPreference.getActivity( preference ).startActivity( VireResetPreference.getActivity( preference ).getIntent() );
		VireResetPreference.getActivity( preference ).overridePendingTransition( 0, 0 );
	}
}
