package app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gartalin.tools.VireTextInputDialog;

/**
 * Opens the on-screen keyboard for a text input field.
 */
final class ShowKeyboardTask implements Runnable {
  private TextInputDialogTask dialogTask;

  private EditText input;

  /**
   * Creates a task that starts soft keyboard for specified text input field.
   * 
   * @param dialogTask the {@link TextInputDialogTask} used for getting the
   *        InputMethodManager through {@link TextInputDialogTask#dialog}
   * 
   * @param inputField the input {@link EditText} field which needs keyboard
   *        to be opened for it
   */
  ShowKeyboardTask(TextInputDialogTask dialogTask, EditText inputField) {
    this.dialogTask = dialogTask;
    this.input = inputField;
  }

  /**
   * Open the on-screen keyboard for typing in the specified field.
   */
  @Override
  public final void run() {
    // Runs after a delay because showSoftInput has no effect until the field is attached to a
    // shown window and can take focus.
    InputMethodManager imm = (InputMethodManager)
      VireTextInputDialog.getActivity(
        this.dialogTask.dialog
      ).getSystemService(Context.INPUT_METHOD_SERVICE);
    // Flags 0 requests an explicit show.
    imm.showSoftInput(input, 0);
  }
}
