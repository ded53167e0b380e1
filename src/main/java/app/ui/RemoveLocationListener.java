package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireWeatherPreference;

/**
 * Listener for removing location from weather preference.
 * 
 * @see DeleteLocationClickListener
 */
final class RemoveLocationListener implements DialogInterface.OnClickListener {
  private DeleteLocationClickListener holder;

  RemoveLocationListener(DeleteLocationClickListener deleteHolder) {
    holder = deleteHolder;
  }

  /**
   * The location is removed first, by the preference's current city id. Only then does the
   * preferences activity finish.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // remove the location through VireWeather
    VireWeatherPreference.getWeather(
      holder.preference
    ).removeLocation(
      VireWeatherPreference.getCityId(holder.preference)
    );
    // close the preferences activity
    VireWeatherPreference.getPreferences(holder.preference).finish();
  }
}
