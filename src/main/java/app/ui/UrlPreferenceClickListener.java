/*
 * Click handler that opens its stored url with an ACTION_VIEW intent started from the preferences
 * activity.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.gartalin.engine.VirePreferences;

//Open the url of a preference when clicked
public final class UrlPreferenceClickListener implements Preference.OnPreferenceClickListener {
	private VirePreferences preferences;
	private String url;
	
	public UrlPreferenceClickListener( VirePreferences _preferences, String _url ) {
		preferences = _preferences;
		url = _url;
	}
	
	public final boolean onPreferenceClick( Preference preference ) {
		// The url is parsed on every click, not when the listener is built.
		Uri uriUrl = Uri.parse( url );
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, uriUrl );
		preferences.startActivity( launchBrowser );
		// Returning true marks the preference click as handled.
		return true;
	}
}
