package app.ui;

import android.view.View;

import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.tools.VireNativeWidgets;

/**
 * Makes a widget visible.
 */
public final class WidgetVisibilityTask implements Runnable {
    private VireNativeWidgets widgets;
    
    private VireAppWidgetHostView view;
    
    /**
     * Creates Runnable for processing widget visibility status change.
     * 
     * @param widgets
     *            Instance of a system to manage widgets.
     * 
     * @param view
     *            The view of widget which state has changed.
     */
    public WidgetVisibilityTask(VireNativeWidgets widgets, VireAppWidgetHostView view) {
        this.widgets = widgets;
        this.view = view;
    }
    
    @Override
    public final void run() {
        // The view's visibility and the widget's own visibility flag are set together, so both
        // report the widget as shown.
        this.view.setVisibility(View.VISIBLE);
        this.view.setWidgetVisibility(true);
    }
}
