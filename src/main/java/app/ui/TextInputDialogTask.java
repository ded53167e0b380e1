package app.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.gartalin.tools.VireTextInputDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a nonblocking text input dialog described by a JSON string.
 */
public final class TextInputDialogTask implements Runnable {
  final VireTextInputDialog dialog;
  /**
   * Textual JSON string with all input dialog parameters.
   */
  private String json;

  /**
   * Creates a new dialog task for the specified {@link VireTextInputDialog}.
   * 
   * @param dialog the {@link VireTextInputDialog} instance
   * 
   * @param arguments
   *          Textual JSON string with dialog input arguments.
   */
  public TextInputDialogTask(VireTextInputDialog dialog, String arguments) {
    this.dialog = dialog;
    this.json = arguments;
  }

  @Override
  public final void run() {
    String id;
    String title;
    String text;
    String positive_label;
    String negative_label;
    boolean is_password;
    // Only id is required. A missing id or malformed JSON makes the task return without showing
    // any dialog.
    try {
      JSONObject arguments = new JSONObject(this.json);
      id = arguments.getString("id");
      title = arguments.optString("title", "");
      text = arguments.optString("default_text", "");
      // Button labels fall back to OK and Cancel when the JSON omits them.
      positive_label = arguments.optString("pos_label", "OK");
      negative_label = arguments.optString("neg_label", "Cancel");
      is_password = arguments.optBoolean("password", false);
    } catch (JSONException e) {
        return;
    }
    // run builds and shows views, so it must be called on the UI thread.
    AlertDialog.Builder alert_dialog =
      new AlertDialog.Builder(VireTextInputDialog.getActivity(this.dialog));
    alert_dialog.setTitle(title);
    final EditText field = new EditText(
      VireTextInputDialog.getActivity(this.dialog));
    // The password variation hides typed characters. Otherwise the field takes plain single-line
    // text.
    field.setInputType(is_password
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT);
    field.setText(text, TextView.BufferType.EDITABLE);
    // The default text starts selected, so typing replaces it.
    field.selectAll();
    alert_dialog.setView(field);
    alert_dialog.setPositiveButton(positive_label,
      new TextInputOkListener(this, id, field)
    );
    alert_dialog.setNegativeButton(negative_label,
      new TextInputCancelListener(this, id, field)
    );
    // show keyboard for the field
    field.postDelayed(new ShowKeyboardTask(this, field), 200);
    // show the dialog
    alert_dialog.show();
  }
}
