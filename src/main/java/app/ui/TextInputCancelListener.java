/*
 * Dialog button handler that reports a dismissed text input dialog to the event system as JSON and
 * then cancels the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;

import org.json.JSONException;
import org.json.JSONObject;

final class TextInputCancelListener implements DialogInterface.OnClickListener {
	private TextInputDialogTask task;
	private String dialogId;
	private EditText textInput;
	
	TextInputCancelListener( TextInputDialogTask _task, String _dialogId, EditText _textInput ) {
		task = _task;
		dialogId = _dialogId;
		textInput = _textInput;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		JSONObject json = new JSONObject();
		// If building the JSON fails, nothing is sent and the dialog is not cancelled.
		try { json.put( "id", dialogId );
			  json.put( "text", textInput.getText() );
			  // The ok flag is false here; the entered text is still included.
			  json.put( "ok", false );
        } catch ( JSONException e ) { return; }
		VireEventSystem.sendEvent( "vire.text_input_dialog_response", VireEvent.JSON_EVENT, json.toString() );
		// The event is sent before cancel, so the response is queued even if cancel triggers other
		// listeners.
		dialog.cancel();
	}
}
