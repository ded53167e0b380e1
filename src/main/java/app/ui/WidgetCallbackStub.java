/*
 * Binder stub for the widget callback interface; isAlive answers true every time a call reaches
 * it, and the stored view is not consulted.
 */
package app.ui;

import com.gartalin.VireStaticTextureView;
import com.gartalin.widget.IVireWidgetCallbackInterface;

//Stub for widget callback interface
public final class WidgetCallbackStub extends IVireWidgetCallbackInterface.Stub {
	private VireStaticTextureView view;

	public WidgetCallbackStub( VireStaticTextureView _view ) {
		super();
		view = _view;
	}

	public final boolean isAlive() {
		return true;
	}
}
