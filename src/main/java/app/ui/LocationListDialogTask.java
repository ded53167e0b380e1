package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.gartalin.engine.R;
import com.gartalin.service.VireWeather;

/**
 * This code generates options list to select one of geolocation completions.
 */
final class LocationListDialogTask implements Runnable {
  private static final byte[] ENCODED_CLASS_NAME = {127, -82, -26, -2, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7,
      17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

  private String[] names;

  /**
   * locations must stay index-aligned with names, because the selection listener indexes locations
   * by the clicked row.
   */
  final LocationCompletionThread completionTask;

  final VireWeather.VireLocation[] locations;

  /**
   * Prepares the dialog task to display completions' names to the user and
   * configure {@link VireWeather} system to receive weather for the selected
   * location.
   * 
   * @param completionTask the {@link #completionTask}
   * 
   * @param completionsList the list of names for all location completions
   * 
   * @param locationsList the list of info units for all location completions
   */
  LocationListDialogTask(LocationCompletionThread completionTask,
  String[] completionsList, VireWeather.VireLocation[] locationsList) {
    this.completionTask = completionTask;
    this.names = completionsList;
    this.locations = locationsList;
  }

  /**
   * Must run on the UI thread, since it builds and shows a dialog. LocationCompletionThread posts
   * it with runOnUiThread.
   */
  @Override
  public final void run() {
    try {
      // create the dialog
      AlertDialog.Builder alertDialog =
        new AlertDialog.Builder(completionTask.preference.getContext());
      Context context = completionTask.preference.getContext();
      int titleId = R.string.new_location_completions;
      CharSequence title;
      // the title text is looked up reflectively through an encoded class name
      try {
        Object[] arguments = {titleId};
        // InvocationTargetException wraps whatever getString threw. Its cause is rethrown so
        // callers see the original exception.
        title = (CharSequence) Class.forName(decodeClassName())
          .getMethod("getString", int.class).invoke(context, arguments);
      } catch (Throwable e) {
        throw e.getCause();
      }
      alertDialog.setTitle(title);
      // set a listener for a location selection
      alertDialog.setItems(this.names, new LocationSelectListener(this));
      // show the dialog
      alertDialog.show();
    } catch (Throwable error) {
      // rethrow lets checked Throwables leave run, which declares none, without wrapping them.
      throw rethrow(error);
    }
  }

  /**
   * Builds a 23-character name from ENCODED_CLASS_NAME, reading from position 4. Each step adds
   * the next byte and subtracts 8.
   */
  private static String decodeClassName() {
    byte[] encoded = LocationListDialogTask.ENCODED_CLASS_NAME;
    int value = 97;
    int index = 0;
    int position = 0 + 4;
    byte[] decoded = new byte[23];
    if (encoded == null) {
      value = 22 + 4 - 8;
      position++;
    }
    while (true) {
      decoded[index] = (byte) value;
      if (index++ == 22) {
        return new String(decoded, 0);
      }
      value = value + encoded[position] - 8;
      position++;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
