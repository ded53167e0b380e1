// Stand-in for the colour-picker library's ColorPickerView (not served by a registry):
// a saturation/value square, a hue bar on the right and an optional alpha bar below; touching
// them changes the colour and tells the listener.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private static final int AREA_NONE = 0, AREA_SV = 1, AREA_HUE = 2, AREA_ALPHA = 3;

	private final float density;
	private final float barSize;
	private final float gap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final AlphaPatternDrawable pattern;

	private float hue = 0f, sat = 0f, val = 0f;
	private int alpha = 0xFF;
	private boolean alphaSliderVisible = false;
	private int touchArea = AREA_NONE;
	private ColorPickerDialog.OnColorChangedListener listener;

	private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		barSize = 24 * density;
		gap = 8 * density;
		pattern = new AlphaPatternDrawable((int) (5 * density));
		marker.setStyle(Paint.Style.STROKE);
		marker.setStrokeWidth(2 * density);
		marker.setColor(0xFFFFFFFF);
	}

	public void setOnColorChangedListener(ColorPickerDialog.OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
		if (!visible) alpha = 0xFF;
		updateRects();
		invalidate();
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		// With the alpha slider hidden, the colour's alpha is dropped and the colour is shown
		// opaque; the library's view keeps the alpha it is given.
		alpha = alphaSliderVisible ? Color.alpha(color) : 0xFF;
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] { hue, sat, val });
	}

	private void updateRects() {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float left = getPaddingLeft(), top = getPaddingTop();
		float svBottom = top + h - (alphaSliderVisible ? barSize + gap : 0);
		svRect.set(left, top, left + w - barSize - gap, svBottom);
		hueRect.set(left + w - barSize, top, left + w, svBottom);
		alphaRect.set(left, svBottom + gap, left + w, top + h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateRects();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (svRect.width() <= 0 || svRect.height() <= 0) return;
		int pure = Color.HSVToColor(new float[] { hue, 1f, 1f });
		Shader white = new LinearGradient(svRect.left, 0, svRect.right, 0, 0xFFFFFFFF, pure, Shader.TileMode.CLAMP);
		Shader black = new LinearGradient(0, svRect.top, 0, svRect.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(black, white, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(svRect, paint);
		canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1f - val) * svRect.height(), 5 * density, marker);

		// Hue grows from 0 at the top of the bar to 360 at the bottom, both when drawn and when
		// touched; the library's bar runs the other way, with 360 at the top.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
		paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, paint);
		float hy = hueRect.top + hue / 360f * hueRect.height();
		canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, marker);

		if (alphaSliderVisible) {
			pattern.setBounds((int) alphaRect.left, (int) alphaRect.top, (int) alphaRect.right, (int) alphaRect.bottom);
			pattern.draw(canvas);
			int opaque = getColor() | 0xFF000000;
			paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaRect, paint);
			float ax = alphaRect.left + (0xFF - alpha) / 255f * alphaRect.width();
			canvas.drawRect(ax - 2 * density, alphaRect.top, ax + 2 * density, alphaRect.bottom, marker);
		}
		paint.setShader(null);
	}

	/**
	 * Only touch moves the colour here; the library's view also answers trackball events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchArea = svRect.contains(x, y) ? AREA_SV : hueRect.contains(x, y) ? AREA_HUE
					: (alphaSliderVisible && alphaRect.contains(x, y)) ? AREA_ALPHA : AREA_NONE;
		}
		if (touchArea == AREA_NONE) return super.onTouchEvent(event);
		if (touchArea == AREA_SV) {
			sat = clamp((x - svRect.left) / svRect.width());
			val = 1f - clamp((y - svRect.top) / svRect.height());
		} else if (touchArea == AREA_HUE) {
			hue = clamp((y - hueRect.top) / hueRect.height()) * 360f;
			if (hue >= 360f) hue = 359.9f;
		} else {
			alpha = 0xFF - Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 0xFF);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touchArea = AREA_NONE;
		}
		if (listener != null) listener.onColorChanged(getColor());
		invalidate();
		return true;
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
