/*
 * Turns each request on the text input dialog queue into a TextInputDialogTask, which receives
 * this object and the raw message text.
 */
package com.gartalin.tools;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireRenderer;

import app.ui.TextInputDialogTask;

public class VireTextInputDialog implements VireEventListener
{
	private final VireActivity activity;
	private final String tag = "VireTextInputDialog";
	
	public static VireActivity getActivity(VireTextInputDialog dialog)
	{
		return dialog.activity;
	}
	
	public VireTextInputDialog(VireActivity activity, VireRenderer renderer)
	{
		this.activity = activity;
		renderer.addListenerForRenderer("vire.text_input_dialog", this);
	}
	
	@Override
	public void onListening(String event){}
	@Override
	public void onIgnore(String event){}
	
	@Override
	public void onEvent(String actual, VireEvent message)
	{
		String msg = new String(message.data);
		// runOnUiThread is used because Android views, dialogs included, must be created on the UI
		// thread; the payload is decoded with the default charset.
		activity.runOnUiThread(new TextInputDialogTask(this, msg));
	}
}
