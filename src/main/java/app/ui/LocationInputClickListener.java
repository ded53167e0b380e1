/*
 * OK handler for a location input dialog: it trims the typed text and passes it to the weather
 * preference's city lookup.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartalin.tools.VireWeatherPreference;

public final class LocationInputClickListener implements DialogInterface.OnClickListener {
    private VireWeatherPreference preference;
    private EditText input;

    public LocationInputClickListener(VireWeatherPreference w, EditText text) {
        preference = w;
        input = text;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Surrounding whitespace is removed before the lookup.
        String name = input.getText().toString().trim();
        VireWeatherPreference.fetchCities(preference, name);
    }
}
