/*
 * Queued task that creates one shortcut from a stored name and value when its queue runs it.
 */
package app.ui;

import com.gartalin.service.VireShortcutListener;

//Create shortcut in an execution queue
public final class ShortcutRunnable implements Runnable {
	private VireShortcutListener listener;
	private String shortcutName;
	private String shortcutValue;
	
	public ShortcutRunnable( VireShortcutListener _listener, String _shortcutName, String _shortcutValue ) {
		listener = _listener;
		shortcutName = _shortcutName;
		shortcutValue = _shortcutValue;
	}
	
	public final void run() {
		// A static call, so only the stored name and value reach createShortcut.
		VireShortcutListener.createShortcut( shortcutName, shortcutValue );
	}
}
