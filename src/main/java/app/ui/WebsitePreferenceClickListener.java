/*
 * Preference click handler that opens its stored URL in an app that handles ACTION_VIEW, started
 * from the preferences screen.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.gartalin.engine.VirePreferences;

//Open the vendor website of a preference when clicked
public final class WebsitePreferenceClickListener implements Preference.OnPreferenceClickListener {
	private VirePreferences preferences;
	private String url;
	
	public WebsitePreferenceClickListener( VirePreferences _preferences, String _url ) {
		preferences = _preferences;
		url = _url;
	}
	
	public final boolean onPreferenceClick( Preference preference ) {
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		preferences.startActivity( launchBrowser );
		// Returning true reports the click as handled.
		return true;
	}
}
