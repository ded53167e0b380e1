/*
 * Holds the weather preference it was built for and implements a dialog click callback with an
 * empty body, so a click changes nothing.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireWeatherPreference;

//Weather preference dialog click listener that does nothing
public final class WeatherPreferenceDialogListener implements DialogInterface.OnClickListener {
	private VireWeatherPreference preference;
	
	public WeatherPreferenceDialogListener( VireWeatherPreference _preference ) {
		preference = _preference;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
	}
}
