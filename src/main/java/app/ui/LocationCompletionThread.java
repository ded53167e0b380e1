package app.ui;

import android.app.ProgressDialog;

import com.gartalin.service.VireWeather;
import com.gartalin.tools.VireWeatherPreference;

/**
 * Thread that gets location completions for the weather preference and shows
 * them.
 */
public final class LocationCompletionThread extends Thread {
  private ProgressDialog dialog;

  /**
   * The text query.
   */
  private String query;

  final VireWeatherPreference preference;

  /**
   * Creates and initializes thread for showing a {@link ProgressDialog} while
   * getting location completions.
   * 
   * @param weatherPreference the {@link VireWeatherPreference}
   * 
   * @param query the text query
   * 
   * @param progressDialog the {@link ProgressDialog} instance
   */
  public LocationCompletionThread(VireWeatherPreference weatherPreference,
  String query, ProgressDialog progressDialog) {
    this.preference = weatherPreference;
    this.query = query;
    this.dialog = progressDialog;
  }

  /**
   * Runs the completion lookup off the UI thread. Only the list dialog is handed back with
   * runOnUiThread.
   */
  @Override
  public final void run() {
    // run weather location completions
    VireWeather.VireLocation[] completions =
      VireWeatherPreference.getWeather(this.preference).getCompletions(
        this.query
      );
    // copy all completions to a string array
    String[] completion_names = new String[completions.length];
    // names and completions share indexes, so a chosen list row maps to the same VireLocation. An
    // empty result still shows the dialog, with no rows.
    int i = 0;
    for (VireWeather.VireLocation completion : completions) {
      completion_names[i++] = completion.full_name;
    }
    // close the progress dialog
    this.dialog.dismiss();
    // show the completions on the UI thread
    VireWeatherPreference.getPreferences(
      this.preference
    ).runOnUiThread(
      new LocationListDialogTask(
        this, completion_names, completions
      )
    );
  }
}
