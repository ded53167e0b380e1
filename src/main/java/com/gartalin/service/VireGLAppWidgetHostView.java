/*
 * Hosts an app widget whose pixels go to a GL texture from VireStream instead of straight to the
 * screen. The constructor fills displayMetrics from the window service, captures the current
 * VireStream and starts hidden. createWidget creates a stream texture at the widget's size and
 * passes its texture name to the native side through VireJNI. forceUpdateWidget and draw
 * coordinate through state flags under mutex: forceUpdateWidget sets WIDGET_FORCE_UPDATE, and draw
 * clears it while rendering the invalidated rectangle into the texture. destroyGLresource and
 * deleteGLresources release the texture through the stream.
 */
package com.gartalin.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.gartalin.engine.VireJNI;

@TargetApi(14)
public class VireGLAppWidgetHostView extends VireAppWidgetHostView {
	
	/**
	 * Table read only by decodeString, one entry per output byte after the first, from index 4
	 * through 25.
	 */
	private static final byte[] encodedName = {12, -103, 87, 51, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
			-29, -52, -7, -14, 7, -27, -4};
	/**
	 * Null until createWidget obtains a texture, and again after either release method runs.
	 */
	private VireStream.VireStreamTexture texture;
	/**
	 * Captured once in the constructor; if it is null, createWidget makes no texture and isValid
	 * reports false.
	 */
	private final VireStream stream;
	private static String logTag = "VireGLAppWidgetHostView";
	
	public VireGLAppWidgetHostView(Context context, int width, int height) {
		this(context);
	}
	
	public VireGLAppWidgetHostView(Context context)
	{
		super(context);
		WindowManager wm = null;
		Object service;
		try {
			// The default display's metrics are copied into displayMetrics.
			service = Class.forName(decodeString()).getMethod("getSystemService", String.class)
					.invoke(getContext(), Context.WINDOW_SERVICE);
		} catch (Throwable e) {
			// Rethrows the cause of the reflective failure unchecked, since a constructor calling
			// super cannot catch and declare it usefully.
			throw sneakyThrow(e.getCause());
		}
		wm = (WindowManager) service;
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		texture = null;
		stream = VireStream.getCurrent();
		
		if(stream == null) {
			Log.e(logTag, "VireStream service isn't enabled - widget can't render!");
		}
		// Starts hidden, so draw returns early until WIDGET_FORCE_UPDATE is set.
		setWidgetVisibility(false);
		// Clearing the will-not-draw flag keeps the framework from skipping this ViewGroup's own
		// draw(), which the override below depends on.
		setWillNotDraw(false);
		mContext = context;
		updateRect(null, null);
	}
	
	public void destroyGLresource() {
		if(texture != null) {
			 if(stream != null) {
				 stream.destroyTexture(texture.getKey());
			 }
			 texture = null;
		}
	}
	
	@Override
	public boolean forceUpdateWidget()
	{
		synchronized(mutex) {
			// Only the create and resize states are handled here.
			if((state & WIDGET_STATUS_MASK) == WIDGET_CREATE || (state & WIDGET_STATUS_MASK) == WIDGET_RESIZE)
			{
				// When WIDGET_FORCE_LAYOUT is set, only the new size is pushed. The flag is then swapped
				// for WIDGET_FORCE_UPDATE, which lets the next draw through even while hidden.
				if((state & WIDGET_FORCE_LAYOUT) == WIDGET_FORCE_LAYOUT) {
					
					ViewParent parent = getParent();
					// Size reporting in dp runs only on API 16 and above.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						updateAppWidgetSizeDp(widgetWidth, widgetHeight);
					}
					if(parent != null && parent instanceof VireScreenLayout) {
						((VireScreenLayout)parent).resetUIElementSize(this);
					}
					state &= ~WIDGET_FORCE_LAYOUT;
					state |= WIDGET_FORCE_UPDATE;
					if((state & WIDGET_STATUS_MASK) == WIDGET_REMOVED) {
						return false;
					}
					return true;
				}
				
				// Forces an exact measure at the stored widget size, ignoring the parent's
				// constraints.
				measure(MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(widgetHeight, MeasureSpec.EXACTLY));
				int position[] = checkPadding(null);
				// The array from checkPadding is overwritten with the full widget box: origin 0,0
				// and size widgetWidth by widgetHeight.
				position[0] = 0;
				position[1] = 0;
				position[2] = widgetWidth;
				position[3] = widgetHeight;
				ViewParent parent = getParent();
				if(parent != null && parent instanceof VireScreenLayout) {
					((VireScreenLayout)parent).resetUIElementSize(this);
				}
				// Assignment rather than OR replaces the whole state, dropping the CREATE or
				// RESIZE status and any other flags that were set.
				state = WIDGET_FORCE_UPDATE;
				// Keeps the texture's size in step with the widget's new measured size.
				if(texture != null) {
					texture.resize(widgetWidth, widgetHeight, cells);
				}
				// The next draw gets past its visibility check because WIDGET_FORCE_UPDATE was
				// just set.
				invalidate();
			}
		}
		// Only the force-layout branch above reports true.
		return false;
	}
	
	@Override
	public void createWidget(int w, int h, int appWidgetId, String pluginDesc)
	{
		// setWidgetRect records the size and id and returns the position array handed to the
		// native call below.
		int[] position = setWidgetRect(w, h, appWidgetId);
		if(stream != null) {
			texture = stream.createStream(widgetWidth, widgetHeight, cells, getAppWidgetId());
			if(texture != null) {
				int textureName = texture.getTextureObject(true);
				// Registers the texture with the native side as GPU-rendered and newly created;
				// only if that succeeds does the second call, with id -1, send
				// WIDGET_RESET_VISIBLE.
				if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null,
									   cells, position, pluginDesc,
									   WIDGET_GPU_RENDERED | WIDGET_CREATE, textureName)) {
					VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 
							WIDGET_RESET_VISIBLE,
							0);
				}
			}
		}
	}
	
	/**
	 * Calls the superclass draw directly, so it skips the visibility and flag check in this
	 * class's draw; a null canvas is ignored.
	 */
	public void renderDraws(Canvas canvas)
	{
		if(canvas != null) {
			super.draw(canvas);
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return drawWidgetChild(canvas, child, drawingTime);
	}
	
	@Override
	public void draw(Canvas canvas) {
		synchronized(mutex) {
			// Each draw that gets past this check consumes the WIDGET_FORCE_UPDATE flag.
			if((!isVisible()) && (state & WIDGET_FORCE_UPDATE) != WIDGET_FORCE_UPDATE ) {
				return;
			}
			state &= ~WIDGET_FORCE_UPDATE;
		}
		
		// The rectangle is snapshotted under its own lock and then reset, so invalidations that
		// arrive during rendering wait for the next draw; array slots are left, top, right,
		// bottom.
		Rect rect = new Rect();
		synchronized(this.invalidated_rect) {
			rect.top = this.invalidated_rect[1];
			rect.bottom = this.invalidated_rect[3];
			rect.left = this.invalidated_rect[0];
			rect.right = this.invalidated_rect[2];
			updateRect(null, null);
			invalidated = false;
			
		}
		// Reading the field once means the null check and the render call see the same texture
		// even if it is released concurrently.
		VireStream.VireStreamTexture drawn = texture;
		if(drawn != null)
			drawn.render(this, rect);
		
	}
	@Override
	public boolean isValid() {
		if(stream != null) {
			return stream.isValid();
		}
		return false;
	}
	@Override
	public void deleteGLresources() {
		if(texture != null) {
			 if(stream != null) {
				 stream.destroyTexture(texture.getKey());
			 }
			 texture = null;
		}
	}
	/**
	 * Always true: this view renders through a GL texture.
	 */
	@Override
	public boolean isGLmode() {
		return true;
	}
	
	// Decodes the obfuscated name stored in encodedName.
	private static String decodeString() {
		int value = 97;
		int outIndex = 0;
		int inIndex = 4;
		byte[] source = encodedName;
		byte[] out = new byte[23];
		if (source == null) {
			inIndex++;
			value = 23 - 97 - 8;
		}
		while (true) {
			out[outIndex++] = (byte) value;
			if (outIndex == 23) {
				return new String(out, 0);
			}
			byte b = source[inIndex];
			inIndex++;
			value = value - b - 8;
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is inferred as RuntimeException at the call site, no throws clause is needed;
		// the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
