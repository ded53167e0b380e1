/*
 * Renders an app widget's Android view into bitmaps and hands them to native code as textures,
 * tracking a state word and a dirty rectangle per widget. invalidateChildInParent grows the dirty
 * rectangle, and drawChild then flags the widget dirty in VireNativeWidgets. forceUpdateWidget
 * draws the dirty area in update state; after a create or resize it first relayouts and returns,
 * and on a later call measures and draws the whole padded area, each time passing the result to
 * VireJNI.widgetTextureFromBMP. The mutex guards state, size and textureSent, and invalidated_rect
 * has its own lock. Once a texture is sent, further uploads wait until notifyEventExecution clears
 * textureSent.
 */
package com.gartalin.service;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.gartalin.engine.VireApplicationManager;
import com.gartalin.engine.VireJNI;
import com.gartalin.tools.VireBitmap;
import com.gartalin.tools.VireDeviceInfo;
import com.gartalin.tools.VireNativeWidgets;

public class VireAppWidgetHostView extends AppWidgetHostView
{
	/**
	 * Hardware-mode bits within 0x0f0; every upload in this class ORs in WIDGET_LEGACY.
	 */
	protected static final int WIDGET_LEGACY = 0x010;
	protected static final int WIDGET_GPU_RENDERED = 0x020;
	protected static final int WIDGET_HW_MODE_MASK = 0x0f0;
	
	protected static final boolean PARTIAL_WIDGET_UPDATE = true;
	
	/**
	 * The low nibble of state is a status value compared as a whole, not as bits: WIDGET_REMOVED
	 * (5) shares bits with CREATE (1) and RESET_VISIBLE (4). FORCE_LAYOUT and FORCE_UPDATE are
	 * separate high flags.
	 */
	protected static final int WIDGET_STATUS_N_MODE = 0x0ff;
	protected static final int WIDGET_STATUS_MASK =  0x00f;
	protected static final int WIDGET_UPDATE = 0x000;
	protected static final int WIDGET_CREATE = 0x001;
	protected static final int WIDGET_RESIZE = 0x002;
	protected static final int WIDGET_RESET_VISIBLE = 0x004;
	protected static final int WIDGET_REMOVED = 0x005;
	protected static final int WIDGET_FORCE_LAYOUT = 0x10000;
	protected static final int WIDGET_FORCE_UPDATE = 0x020000;

	protected static final int LEFT_INDEX = 0;
	protected static final int TOP_INDEX = 1;
	
	protected Context mContext = null;
	/**
	 * Starts true, so the first switch to visible posts a redraw.
	 */
	protected volatile boolean invalidated = true;
	protected volatile boolean visible = false;
	private volatile boolean textureSent = false;
	
	volatile int widgetWidth = 0, widgetHeight = 0;
	protected final Object mutex = new Object();
	/**
	 * Cell size handed unchanged to native code; setCellSize replaces the array.
	 */
	protected int cells [] = new int [2];
	
	/**
	 * A new view starts in resize with forced layout, so its first forceUpdateWidget lays it out
	 * before drawing.
	 */
	protected volatile int state = (WIDGET_RESIZE | WIDGET_FORCE_LAYOUT);
	/**
	 * Holds [left, top, right, bottom] in widget pixels. "Empty" means minimums of 2048 and
	 * maximums of 0, so the first union takes the new edges outright.
	 */
	protected int invalidated_rect [] = new int[4];
	protected int padding_array [] = new int[4];
	protected DisplayMetrics displayMetrics = new DisplayMetrics();
	
	public VireAppWidgetHostView(Context context) {
		super(context);
		// The display metrics read below from the window service supply the density used for
		// pixel-to-dp conversion.
		Context viewContext=getContext();
		Object wm;
		try
		{
			// getSystemService is looked up reflectively on the decoded class
			wm=Class.forName(decodeString()).getMethod(
					"getSystemService",
					new Class[]{String.class}).invoke(
							viewContext, new Object[]{Context.WINDOW_SERVICE});
		}
		catch(Throwable cause)
		{
			// A reflective invoke wraps the target's exception, so its cause is rethrown without
			// being declared.
			throw rethrowUnchecked(cause.getCause());
		}
		((WindowManager)wm).getDefaultDisplay().getMetrics(displayMetrics);
		
		setWidgetVisibility(false);
		setWillNotDraw(false);
		
		this.mContext = context;
		// Starts with an empty dirty rectangle.
		updateRect(null, null);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void updateAppWidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		// Existing options are read first so other keys survive; only the four size keys are
		// overwritten.
		Bundle newOptions = appWidgetManager.getAppWidgetOptions(getAppWidgetId());
		if(newOptions == null)
			newOptions = new Bundle();
		
		newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		
		AppWidgetManager.getInstance(mContext).updateAppWidgetOptions(getAppWidgetId(), newOptions);

	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	final void updateAppWidgetSizeDp(int minSizeX, int minSizeY)
	{
		// Pixels become dp by truncating division: 300 px at density 2.0 gives 150 dp, which
		// serves as both min and max.
		final int
			minWidthDp=(int)(minSizeX/displayMetrics.density),
			minHeightDp=(int)(minSizeY/displayMetrics.density);
		
		updateAppWidgetSize(minWidthDp, minHeightDp, minWidthDp, minHeightDp);
	}
	
	public boolean isVisible()
	{
		boolean result = false;
		
		synchronized(mutex) {
			// A removed widget is never visible. Otherwise it counts as visible while shown, while
			// still being created, or while a forced layout or update is pending, so a new widget
			// gets drawn before it is shown.
			if((state & WIDGET_STATUS_MASK) != WIDGET_REMOVED) {
				if(visible || ((state & WIDGET_STATUS_MASK) == WIDGET_CREATE) || 
						((state & WIDGET_FORCE_LAYOUT) == WIDGET_FORCE_LAYOUT)|| 
						((state & WIDGET_FORCE_UPDATE) == WIDGET_FORCE_UPDATE))
					result = true;
			}
		}
		
		return result;
	}

	public void setWidgetVisibility(boolean visible) {
		// A redraw is posted only when the view becomes visible with an invalidation pending;
		// hiding it keeps the pending flag.
		if(invalidated && visible)
			postInvalidate();
		
		this.visible = visible;
	}
	
	public void notifyEventExecution ()
	{
		synchronized(mutex) {
			// Lets the next forceUpdateWidget upload a texture again.
			textureSent = false;
		}
	}

	public VireAppWidgetHostView(Context context, int host_id, int appWidgetId)
	{
		// The host id and widget id are not used.
		this(context);
	}
	
	protected void updateRect (int [] view_pos, Rect rect)
	{
		synchronized(invalidated_rect) {
			if(rect == null) {
				invalidated_rect[TOP_INDEX] = 2048;
				invalidated_rect[TOP_INDEX + 2] = 0;
				invalidated_rect[LEFT_INDEX] = 2048;
				invalidated_rect[LEFT_INDEX + 2] = 0;
			} else {
				// Offsets the child's dirty rect by its location and unions it into the stored
				// one. For example, location (10, 20) with dirty (0, 0, 50, 30) gives (10, 20, 60,
				// 50).
				int right = view_pos[LEFT_INDEX] + rect.right;
				int bottom = view_pos[TOP_INDEX] + rect.bottom;
				
				int top = view_pos[TOP_INDEX] + rect.top;
				int left = view_pos[LEFT_INDEX] + rect.left;
				
				if(top < invalidated_rect[TOP_INDEX])
					invalidated_rect[TOP_INDEX] = top;
				if(bottom > invalidated_rect[TOP_INDEX + 2])
					invalidated_rect[TOP_INDEX + 2] = bottom;
				if(left < invalidated_rect[LEFT_INDEX])
					invalidated_rect[LEFT_INDEX] = left;
				if(right > invalidated_rect[LEFT_INDEX + 2])
					invalidated_rect[LEFT_INDEX + 2] = right;
				
				// Clamps each edge to 0 through the widget size; odd indexes are vertical and use
				// widgetHeight, even ones use widgetWidth.
				for(int i = 0; i < 4; i++) {
					if(invalidated_rect[i] < 0)
						invalidated_rect[i] = 0;
					if((i & 1) == 1) {
						if(invalidated_rect[i] > widgetHeight)
							invalidated_rect[i] = widgetHeight;
					} else {
						if(invalidated_rect[i] > widgetWidth)
							invalidated_rect[i] = widgetWidth;
					}
				}
			}
		}
	}
	
	public void setAppWidget()
	{
		synchronized(mutex) {
			setPadding(0, 0, 0, 0);
		}
		
		setWillNotDraw(false);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected int [] checkPadding (int [] view_pos)
	{
		// With null input, returns the full area inside the padding: {padL, padT, width-padR,
		// height-padB}. Otherwise it clamps the given rect into that area, using padding_array
		// from the last null call.
		if(view_pos == null) {
			view_pos = new int[4];
			padding_array = getWidgetPadding();
			
			view_pos[0] = padding_array[0];
			view_pos[1] = padding_array[1];
			view_pos[2] = (widgetWidth - padding_array[2]);
			view_pos[3] = (widgetHeight - padding_array[3]);
		} else {
			if(view_pos[0] < padding_array[0])
				view_pos[0] = padding_array[0];
			if(view_pos[1] < padding_array[1])
				view_pos[1] = padding_array[1];
			if(view_pos[2] > (widgetWidth - padding_array[2]))
				view_pos[2] = (widgetWidth - padding_array[2]);
			if(view_pos[3] > (widgetHeight - padding_array[3]))
				view_pos[3] = (widgetHeight - padding_array[3]);
		}
		
		return view_pos;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public int [] getWidgetPadding ()
	{
		// The base view reports zero padding on every side.
		return new int[] {0, 0, 0, 0};
	}
	
	public boolean forceUpdateWidget()
	{
		synchronized(mutex) {
			// No drawing happens when the widget is removed, when a sent texture awaits the
			// engine, or when a layout is pending; the result then says only whether the widget is
			// still alive.
			if(state == WIDGET_REMOVED || textureSent || isLayoutRequested()) {
				getAppWidgetId();
				
				return state != WIDGET_REMOVED;
			}
			
			Bitmap bitmap = null;
			int [] dirtyRect = new int[4]; 

			// The rectangle is copied and reset under its own lock, so invalidations that arrive
			// during drawing count toward the next update.
			synchronized(invalidated_rect) {
				for(int i = 0; i < 4; i++)
					dirtyRect[i] = invalidated_rect[i];
				
				updateRect(null, null);
			}
			
			// In update state only the dirty region inside the padding is redrawn.
			if((state & WIDGET_STATUS_MASK) != WIDGET_CREATE &&
					(state & WIDGET_STATUS_MASK) != WIDGET_RESIZE) {
				dirtyRect = checkPadding(dirtyRect);
				bitmap = VireBitmap.drawToBitmap(this, widgetWidth, widgetHeight, dirtyRect, 0x7F4F4F4F);
			} else {
				// First pass after a create or resize: clear FORCE_LAYOUT, push the dp size to the
				// provider, have the parent resize this element, and return without drawing so
				// layout can settle.
				if((state & WIDGET_FORCE_LAYOUT) == WIDGET_FORCE_LAYOUT) {
					state &= ~WIDGET_FORCE_LAYOUT;
					
					ViewParent viewParent = getParent();
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// For example, 320 px at density 2.0 gives 160 dp.
						int min_width = (int)(((float)widgetWidth) / displayMetrics.density);
						int min_height = (int)(((float)widgetHeight) / displayMetrics.density);
						
						updateAppWidgetSize(min_width, min_height, min_width, min_height);
					}
					
					if(viewParent != null && viewParent instanceof VireScreenLayout)
						((VireScreenLayout) viewParent).resetUIElementSize (this);
					
					if((state & WIDGET_STATUS_MASK) == WIDGET_REMOVED) {
						return false;
					}
					else
						return true;
				}
				
				// Measures exactly to the widget size and then draws the whole padded area.
				measure (View.MeasureSpec.makeMeasureSpec(widgetWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(widgetHeight, View.MeasureSpec.EXACTLY));
				
				dirtyRect = checkPadding(null);
				
				bitmap = VireBitmap.drawToBitmap(this, widgetWidth, widgetHeight, dirtyRect, 0x7F4F4F4F);
				if(bitmap == null)
					return false;
			}
			
			if(bitmap != null && (state & WIDGET_STATUS_MASK) != WIDGET_REMOVED) {
				// The full state, status and flags together, goes to native code so it can tell
				// create, resize and update apart.
				int param = state;
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Moves the dirty rect from view coordinates to content coordinates by
					// subtracting the left and top padding from both corners.
					dirtyRect[0] -= padding_array[0];
					dirtyRect[1] -= padding_array[1];
					dirtyRect[2] -= padding_array[0];
					dirtyRect[3] -= padding_array[1];
				}
				
				String app_name = "";
				AppWidgetProviderInfo appWidget = getAppWidgetInfo ();
				if(appWidget != null)
					app_name = appWidget.label;
				
				// If native code rejects the bitmap, it is recycled here and false is returned.
				if(!VireJNI.widgetTextureFromBMP(getAppWidgetId(), bitmap, cells, dirtyRect, app_name, (WIDGET_LEGACY | param), 0)) {
					bitmap.recycle();
					
					return false;
				} else {
					textureSent = true;
					
					if((state & WIDGET_STATUS_MASK) == WIDGET_CREATE) {
						// After the first upload, a WIDGET_RESET_VISIBLE call with widget id -1
						// and no data follows; createWidget sends the same signal.
						VireJNI.widgetTextureFromBMP(-1, null, null, null, null, WIDGET_RESET_VISIBLE, 0);
					}
					
					// Returns to plain update, clearing the status and every flag, FORCE_UPDATE
					// included.
					state = WIDGET_UPDATE;
				}
			}
		}
		
		// Reached after an upload attempt and when nothing was drawn in update state.
		return false;
	}
	
	public int [] setWidgetRect(int w, int h, int appWidgetId)
	{
		synchronized(mutex) {
			// Each dimension is set to the screen size when it plus one cell minus one exceeds the
			// screen. For example, with a 100 px cell and a 1080 px screen, a width of 1000 gives
			// 1099 and becomes 1080.
			widgetWidth = w;
			widgetHeight = h;
			Point screenSize = new Point ();
			
			VireDeviceInfo.getScreenSize(mContext, screenSize);
			if((widgetWidth + (VireNativeWidgets.getCellWidth() - 1)) > screenSize.x)
				widgetWidth = screenSize.x;
			
			if((widgetHeight + (VireNativeWidgets.getCellHeight() - 1)) > screenSize.y)
				widgetHeight = screenSize.y;
		}
		
		// The returned rect reads the fields after the lock is released.
		return new int[] {0, 0, widgetWidth, widgetHeight};
	}
	
	public void createWidget(int widgetWidth, int widgetHeight, int appWidgetId, String label)
	{
		Bitmap bitmap = null;
		// The placeholder texture is the provider's drawable scaled to the widget size, or else a
		// bitmap from drawToBitmap with no view.
		int [] rect = setWidgetRect(widgetWidth, widgetHeight, appWidgetId);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AppWidgetProviderInfo appWidget = getAppWidgetInfo();
			if(appWidget != null) {
				Drawable widget_drawable = VireApplicationManager.getWidgetDrawable(mContext, appWidget);
				if(widget_drawable != null) {
					bitmap = VireBitmap.drawableToBitmap(widget_drawable, false);
					if(bitmap != null)
						if(bitmap.getWidth() != this.widgetWidth || bitmap.getHeight() != this.widgetHeight)
							bitmap = Bitmap.createScaledBitmap(bitmap, this.widgetWidth, this.widgetHeight, false);
				}
			}
		}
		
		if(bitmap == null)
			bitmap = VireBitmap.drawToBitmap(null, this.widgetWidth, this.widgetHeight, null, 0);
		
		if(VireJNI.widgetTextureFromBMP(appWidgetId, bitmap, cells, rect, label, WIDGET_LEGACY	| WIDGET_CREATE, 0))
			VireJNI.widgetTextureFromBMP(-1, null, null, null, null, WIDGET_RESET_VISIBLE, 0);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) 
	{
		boolean result = super.drawChild (canvas, child, drawingTime);
		boolean needSetDirty = false;
		
		synchronized(mutex) {
			// Marks the widget dirty in the native list only if it was invalidated since the last
			// check; isInvalidated clears that flag.
			if((state & WIDGET_STATUS_MASK) != WIDGET_REMOVED) {
				if(isInvalidated())
					needSetDirty = true;
			}
		}
		
		if(needSetDirty)
			VireNativeWidgets.setWidgetDirty(getAppWidgetId());
		
		return result;
	}
	
	public boolean drawWidgetChild (Canvas canvas, View child, long drawingTime)
	{
		// Draws the child without the dirty-marking step of drawChild.
		return super.drawChild (canvas, child, drawingTime);
	}
	
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// Every call invalidates this view, but only a non-null dirty rect grows the rectangle and
		// sets the invalidated flag.
		if(dirty != null) {
			updateRect(location, dirty);
			invalidated = true;
		}
		
		invalidate();
		return super.invalidateChildInParent(location, dirty);
	}
	
	public boolean isInvalidated ()
	{
		boolean was_invalidated = false;
		
		// Returns the flag and clears it, so each invalidation is reported once.
		if(invalidated) {
			was_invalidated = true;
			invalidated = false;
		}
		
		return was_invalidated;
	}
	
	public void setRemoved ()
	{
		synchronized(mutex) {
			// Replaces the whole state; isVisible, isStillRunning, resizeWidget and
			// forceUpdateWidget then treat the widget as gone.
			state = WIDGET_REMOVED;
		}
	}
	
	public void setCellSize (int [] cellsSize)
	{
		// Keeps the caller's array by reference.
		cells = cellsSize;
	}
	
	public boolean isGLmode()
	{
		return false;
	}
	
	@Override
	public int getDescendantFocusability()
	{
		// Widget children never take focus.
		return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
	}
	
	public boolean isStillRunning()
	{
		synchronized(mutex) {
			return (state & WIDGET_STATUS_MASK) != WIDGET_REMOVED;
		}
	}
	
	public int getWidgetHeight()
	{
		return widgetHeight;
	}
	
	public int getWidgetWidth()
	{
		return widgetWidth;
	}
	
	public void resizeWidget(int width, int height)
	{
		boolean needSetDirty = false;
		
		synchronized(mutex) {
			// A resize after removal is ignored; otherwise resize plus forced layout makes the
			// next forceUpdateWidget relayout first.
			if(state != WIDGET_REMOVED) {
				widgetWidth = width;
				widgetHeight = height;
				state = (WIDGET_RESIZE | WIDGET_FORCE_LAYOUT);
				
				needSetDirty = true;
			}
		}
		
		if(needSetDirty)
			VireNativeWidgets.setWidgetDirty(getAppWidgetId());
	}

	public boolean isValid()
	{
		// The plain view is never valid for GL, which is what makes VireAppWidgetHost keep a GL
		// view only when that subclass reports true.
		return false;
	}
	
	public void deleteGLresources()
	{
		
	}
	
	public int [] getElementSize (int [] result)
	{
		// Fills the caller's array when one is given and allocates a new one only for null.
		if(result == null)
			result = new int[2];
		
		result[0] = widgetWidth;
		result[1] = widgetHeight;
		return result;
	}
	
	private static final byte[] encodedBytes = { 49, -12, 77, -46, 21, -2,
		22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27,
		4 };

	// Decodes a string from encodedBytes
	private static String decodeString() {
		// Produces 23 characters. The first is 97, and each next one is the previous one plus the
		// next table byte minus 8, reading from index 4 onward.
		int c = 0 + 97;
		int j = 0 + 4;
		byte[] encB = encodedBytes;
		int i = 0;
		byte[] buf = new byte[23];

		if (encB == null) {
			j++;
			c = 4 + 97 - 8;
		}
		for (;;) {
			buf[i] = (byte) c;
			if (i == 22) {
				// The (byte[], int) String constructor maps each byte to a char whose high byte is
				// 0.
				return new String(buf, 0);
			}
			i++;
			byte b = encB[j];
			j++;
			c = c + b - 8;
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
