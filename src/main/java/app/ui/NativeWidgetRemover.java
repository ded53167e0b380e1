package app.ui;

import com.gartalin.tools.VireNativeWidgets;

/**
 * Task that removes a widget view and its identifier from
 * {@link VireNativeWidgets}.
 */
public final class NativeWidgetRemover implements Runnable {
    private int widgetId;
    
    private VireNativeWidgets widgets;
    
    /**
     * Creates Runnable for removing widgets.
     * 
     * @param widgets
     *            Instance of a system to remove widget from.
     * 
     * @param widgetId
     *            The identifier of the widget to remove.
     */
    public NativeWidgetRemover(VireNativeWidgets widgets, int widgetId) {
        this.widgets = widgets;
        this.widgetId = widgetId;
    }
    
    @Override
    public final void run() {
        // remove widget
        // The view and its id are removed under the widgets lock, so other holders of that lock
        // never see one without the other.
        synchronized (VireNativeWidgets.getWidgetsLock(this.widgets)) {
            VireNativeWidgets.removeWidgetView(this.widgets, this.widgetId);
            // Boxing the id makes this remove by value. On a List, an int argument would remove by
            // index instead.
            VireNativeWidgets.getWidgetIds(this.widgets).remove(Integer.valueOf(this.widgetId));
        }
    }
}
