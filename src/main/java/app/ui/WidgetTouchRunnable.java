/*
 * Runnable that forwards a touch to one hosted app widget: it looks the widget up by id, sets its
 * offset and clicks the native elements at the touch point.
 */
package app.ui;

import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.tools.VireApps;
import com.gartalin.tools.VireNativeElementTouch;

public final class WidgetTouchRunnable implements Runnable {
	private VireApps apps;
	private int widgetId, offsetX, offsetY, touchX, touchY;

	public WidgetTouchRunnable( VireApps _apps, int _widgetId, int _offsetX, int _offsetY, int _touchX, int _touchY ) {
		apps = _apps;
		widgetId = _widgetId;
		offsetX = _offsetX;
		offsetY = _offsetY;
		touchX = _touchX;
		touchY = _touchY;
	}
	
	public final void run() {
		// With no host, or no host view for the id, the touch is dropped silently.
		if ( VireApps.getHost( apps ) != null ) {
			VireAppWidgetHostView widget = VireApps.getHost( apps ).getHostView( widgetId );
			if ( widget != null ) {
				// The offset is set before clickElements, which is given the same offset values.
				VireApps.getHost( apps ).setWidgetOffset( offsetX, offsetY, widget );
				VireNativeElementTouch.clickElements( widget, offsetX, offsetY, touchX, touchY );
			}
		}
	}
}
