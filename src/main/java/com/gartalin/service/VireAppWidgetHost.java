/*
 * Chooses the view class for each hosted app widget. It uses the GL-backed host view when the
 * platform is at least ICE_CREAM_SANDWICH_MR1, the current VireStream exists and is valid, and the
 * new GL view reports itself valid; otherwise it uses the plain VireAppWidgetHostView. Stopping
 * listening also clears the host's views on HONEYCOMB and newer.
 */
package com.gartalin.service;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;

public class VireAppWidgetHost extends AppWidgetHost
{
	public VireAppWidgetHost(Context context, int host_id) {
		super(context, host_id);
	}

	
	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) 
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			VireStream current_stream = VireStream.getCurrent();
			if(current_stream != null && current_stream.isValid()) {
				
				VireAppWidgetHostView glWidget = new VireGLAppWidgetHostView(context);
				// A GL view that failed to initialize releases its GL resources before the plain
				// view is used instead.
				if(glWidget.isValid())
					return glWidget;
				else
					glWidget.deleteGLresources();
			}
		}
		return new VireAppWidgetHostView(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void stopListening ()
	{
		super.stopListening();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			clearViews();
	}
}
