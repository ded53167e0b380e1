/*
 * A RelativeLayout that draws VireStaticTextureView children itself when the canvas is not
 * hardware accelerated, using each view's bitmap copy at the child's position. All other children,
 * and all drawing on accelerated canvases, go through the normal drawChild. It can also return the
 * text of the first TextView child whose visibility is GONE.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.gartalin.VireStaticTextureView;

@RemoteViews.RemoteView
public class TextureOverlayLayout extends RelativeLayout {
	/**
	 * One matrix and one paint are reused for every child draw instead of being allocated per
	 * frame.
	 */
	private Matrix matrix;
	private Paint paint;
	
	public TextureOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.matrix = new Matrix();
		this.paint = new Paint(0);
		// SRC mode copies the bitmap's pixels, alpha included, over what is already there instead
		// of blending with it.
		this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
	
	public TextureOverlayLayout(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.matrix = new Matrix();
		this.paint = new Paint(0);
		this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// In software rendering, texture views are drawn from their bitmap copy.
		if (!canvas.isHardwareAccelerated() && child instanceof VireStaticTextureView)
		{
			VireStaticTextureView textureView = (VireStaticTextureView)child;
			// If the texture view is not available, nothing is drawn for it, but the normal child
			// drawing is still skipped.
			if (textureView.isAvailable())
			{
				Bitmap bitmap = textureView.getHWBitmap();
				if (bitmap != null)
				{
					matrix.setTranslate(child.getLeft(), child.getTop());
					canvas.drawBitmap(bitmap, matrix, paint);
				}
				else
				{
					// With no bitmap, the canvas is filled with transparent pixels, replacing
					// whatever it held.
					canvas.drawColor(0, PorterDuff.Mode.SRC);
				}
			}
			
			// Returning false from drawChild tells the parent that this child does not need to be
			// invalidated again.
			return false;
		}
		
		return super.drawChild(canvas, child, drawingTime);
	}
	
	/**
	 * Returns the text of the first TextView child whose visibility is View.GONE, or null when
	 * there is none.
	 */
	public final String findHiddenText() {
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			if (child instanceof TextView && child.getVisibility() == View.GONE) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

}
