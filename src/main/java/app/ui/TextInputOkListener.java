package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartalin.engine.VireEventSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for input dialog confirmation.
 */
final class TextInputOkListener implements DialogInterface.OnClickListener {
  private TextInputDialogTask task;

  /**
   * Identifier of active input dialog.
   */
  private String id;

  private EditText input;

  /**
   * Creates interceptor for input dialog confirmation response events.
   * 
   * @param dialogTask the {@link TextInputDialogTask} that manages input
   *        dialog display and it's response handling
   * 
   * @param inputId the {@link #id}
   * 
   * @param inputField the input form text {@link #input}
   */
  TextInputOkListener(TextInputDialogTask dialogTask, String inputId,
  EditText inputField) {
    task = dialogTask;
    id = inputId;
    input = inputField;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // ok true marks this as a confirmation, together with the dialog id and the entered text.
    JSONObject response = new JSONObject();
    try {
      response.put("id", id);
      // getText returns an Editable. The JSON output serializes it through its string form.
      response.put("text", input.getText());
      response.put("ok", true);
    } catch (JSONException e) {
        // On a JSON error, no event is sent at all.
        return;
    }
    VireEventSystem.sendEvent("vire.text_input_dialog_response",
      42, response.toString()
    );
  }
}
