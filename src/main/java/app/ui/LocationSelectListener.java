package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireWeatherPreference;

/**
 * Handles the user's choice of a location from the completions dialog: adds
 * it as a new weather location, sets it and runs the weather update.
 */
final class LocationSelectListener implements DialogInterface.OnClickListener {
  /**
   * Task that showed the completions dialog.
   */
  private LocationListDialogTask dialogTask;

  /**
   * Creates a completion selection listener.
   * 
   * @param dialogTask the {@link #dialogTask}
   */
  LocationSelectListener(LocationListDialogTask dialogTask) {
    this.dialogTask = dialogTask;
  }

  /**
   * which is the clicked row in names. It is valid for locations because both arrays share
   * indexes.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // add the location to weather manager
    String cityName = this.dialogTask.locations[which].name;
    String cityId = this.dialogTask.locations[which].location_key;
    // Order matters: add the location, make it current with the preference's unit choice, then run
    // weather so the check uses it.
    VireWeatherPreference.getWeather(
      dialogTask.completionTask.preference
    ) .addLocation(
      cityName, cityId
    );
    // set the new location
    VireWeatherPreference.getWeather(
      dialogTask.completionTask.preference
    ).setLocation(
      cityName, cityId, VireWeatherPreference.getPerInstance(
          dialogTask.completionTask.preference
      )
    );
    // run weather to check the new location
    VireWeatherPreference.getWeather(
      dialogTask.completionTask.preference
    ).run_weather();
    // close the preferences activity
    VireWeatherPreference.getPreferences(
      dialogTask.completionTask.preference
    ).finish();
  }
}
