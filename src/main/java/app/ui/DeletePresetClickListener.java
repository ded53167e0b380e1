/*
 * Shows a confirmation dialog when a view is clicked, asking whether to delete the preset of the
 * held preference. The message text is fetched reflectively from the preference's context. The OK
 * button gets a DeletePresetListener and Cancel gets a PresetDeleteCancelListener; both receive
 * this object so they can reach preference.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.gartalin.engine.R;
import com.gartalin.tools.VirePresetPreference;

/**
 * Listener that asks for confirmation before deleting a preset.
 */
public final class DeletePresetClickListener implements View.OnClickListener {
  private static final byte[] ENCODED_CLASS_NAME = {2, 88, -107, 6, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14,
      7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

  final VirePresetPreference preference;

  /**
   * @param presetPreference the preference whose preset may be deleted
   */
  public DeletePresetClickListener(VirePresetPreference presetPreference) {
    preference = presetPreference;
  }

  @Override
  public final void onClick(View v) {
    try {
      AlertDialog.Builder alertDialog =
        new AlertDialog.Builder(preference.getContext());
      Context context = preference.getContext();
      int messageId = R.string.delete_preset;
      CharSequence message;
      // the message text is looked up reflectively through an encoded class name
      try {
        Object[] arguments = {messageId};
        message = (CharSequence) Class.forName(decodeClassName(-1))
          .getMethod("getString", int.class).invoke(context, arguments);
      } catch (Throwable e) {
        // Reflection wraps a failure inside getString in an InvocationTargetException, so the
        // cause is thrown to surface the original exception instead of the wrapper.
        throw e.getCause();
      }
      alertDialog.setMessage(message);
      alertDialog.setPositiveButton(android.R.string.ok,
           new DeletePresetListener(this));
      alertDialog.setNegativeButton(android.R.string.cancel,
          new PresetDeleteCancelListener(this));
      alertDialog.show();
    } catch (Throwable error) {
      // onClick cannot declare checked exceptions, so rethrow lets any Throwable leave unchanged.
      throw rethrow(error);
    }
  }

  /**
   * Builds 23 bytes: the first is 97, and each next one is the previous value minus
   * encoded[position] minus 8. With offset -1 that reads encoded[4] through encoded[25].
   */
  private static String decodeClassName(int offset) {
    int index = 0;
    int value = 0 + 97;
    int position = offset + 4;
    byte[] encoded = ENCODED_CLASS_NAME;
    byte[] decoded = new byte[23];
    if (encoded == null) {
      value = 22 - 97 - 8;
    }
    while (true) {
      position++;
      decoded[index] = (byte) value;
      if (index == 22) {
        return new String(decoded, 0);
      }
      index++;
      value = value - encoded[position] - 8;
    }
  }

  /**
   * The cast to the erased type T lets the compiler accept throwing a checked Throwable with no
   * throws clause. The return type only exists so callers can write throw rethrow(...).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
