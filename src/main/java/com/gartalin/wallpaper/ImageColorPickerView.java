package com.gartalin.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

import net.margaritov.preference.colorpicker.AlphaPatternDrawable;

/**
 * @brief This class provides a color picker with both HSV and picture
 * support.
 * @ingroup com_gartalin_wallpaper
 */
public class ImageColorPickerView extends View {
    /**
     * Read only by decodeText(), which uses entries 4 through 25. The table must keep at least 26
     * entries.
     */
    static private final byte[] encodedLookup =
    {
        76, -24, -40, -45, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
        62, -29, -52, -7, -14, 7, -27, -4};

    /**
     * The interface through which the parent handler and this UI communicate.
     */
    public interface OnColorChangedListener
    {
        /**
         * Receives an ARGB color.
         */
        void onColorChanged(int color);
    }

    /**
     * The width reserved for the hue bar when measuring.
     */
    private float mHueBarWidth = 30;

    /**
     * The height of the slide-across bar that chooses ranges within alpha.
     */
    private float mAlphaBarHeight = 20;

    /**
     * The spacing between the picker areas.
     */
    private float mSliderSpacing = 10;

    /**
     * The radius of the circle that marks the exact location of the picture
     * base.
     */
    private float mSelectorRadius = 5;

    /**
     * How far the alpha slider tracker reaches beyond the slider.
     */
    private float mIndicatorPadding = 2;

    /**
     * The width of the preview area.
     */
    private float mPreviewWidth = 30;

    /**
     * The screen density scaling factor.
     */
    private float mDensity = 1f;

    /**
     * The currently selected alpha, in the 0..255 range.
     */
    private int mAlpha = 255;

    /**
     * The current hue indicator, in the 0..360 range.
     */
    private float mHue = 360f;

    /**
     * The current saturation indicator, in the 0..1 range.
     */
    private float mSaturation = 0f;

    /**
     * The current selected value, in the 0..1 range.
     */
    private float mValue = 0f;

    /**
     * The currently picked color.
     */
    private int mColor = 0xff000000;

    /**
     * The label drawn on the alpha slider.
     */
    private String  mAlphaSliderText = "";

    /**
     * The color of the slider marker used for showing where the alpha
     * value is. This value is ARGB.
     */
    private int mSliderTrackerColor = 0xff1c1c1c;

    /**
     * The color of the borders drawn around the picker areas.
     */
    private int mBorderColor = 0xff6E6E6E;

    /**
     * Not used by this view.
     */
    private boolean mDrawingCache = false;

    /**
     * Whether the alpha slider is shown.
     */
    private boolean mAlphaSliderVisible = false;

    /**
     * Not used by this view.
     */
    private boolean mFullHeight = false;

    /**
     * Whether the color is picked from the built-in picture.
     */
    private boolean mUsePicture = true;

    /**
     * This class provides a UI to preview the currently selected color.
     */
    private boolean mShowPreview = true;

    /**
     * Paint handlers: UI bar gradient displays.
     */
    private Paint mAlphaPaint;
    private Paint mHuePaint;
    private Paint mValuePaint;
    private Paint mSliderTrackerPaint;
    private Paint mBorderPaint;
    private Paint mPreviewPaint;
    private Paint mTextPaint;
    /**
     * Margin kept around the content so the selector circle and slider tracker are not clipped at
     * the edges. It is computed in the constructor.
     */
    private float mDrawingOffset;

    /**
     * Paint handlers: Custom element painting and rendering.
     */
    private Paint mBasePaint;
    private Paint mCircleFillPaint;
    private Paint mCircleOutlinePaint;

    /**
     * Display bounds for the picture the color is picked from.
     */
    private RectF mColorRect;

    /**
     * Display bounds for the alpha slider.
     */
    private RectF mAlphaSliderRect;

    /**
     * The overall drawing area inside the padding and drawing offset.
     */
    private RectF mContentRect;

    /**
     * The checkerboard drawn behind the alpha slider.
     */
    private AlphaPatternDrawable mAlphaPattern;

    /**
     * Display bounds for the preview shading.
     */
    private RectF mPreviewRect;

    /**
     * All of our different gradient displays.
     */
    private LinearGradient mAlphaGradient;
    private LinearGradient mAlphaTrackGradient;
    private LinearGradient mHueGradient;
    private LinearGradient mValueGradient;

    /**
     * The current user-touched color.
     */
    private float mColorX;
    /**
     * -1 in both means no point has been picked. Both are reset on every size change.
     */
    private float mColorY;

    /**
     * Which control the trackball adjusts, and where the current touch started.
     */
    private int mDragging = 0;
    /**
     * Non-null only while a touch is in progress. updateSelection() ignores events while it is
     * null.
     */
    private Point mStartTouchPoint = null;

    /**
     * The listener that communicates with our parent application.
     */
    private OnColorChangedListener mListener;

    /**
     * The built-in picture that colors are picked from.
     */
    private Bitmap mPicture;

    /**
     * Standard ImageColorPickerView constructor. Sets up nested items and inits the overall view.
     *
     * @param context The parent Android context.
     * @param attrs Any attributes we are bringing into the view.
     * @param defStyle  The default style used for drawing.
     */
    public ImageColorPickerView(Context context, AttributeSet attrs, int defStyle)
    throws Throwable
    {
        super(context, attrs, defStyle);

        // stash offsets and various sizes
        Resources r;
        try
        {
            // Resolves a class by the name decodeText() returns, then calls its getResources() on
            // the view's context.
            Method getMethod = Class.forName(decodeText()).getMethod("getResources");
            r = (Resources) getMethod.invoke(getContext());
        }
        catch (Throwable throwable)
        {
            // Rethrows the underlying cause rather than the reflection wrapper.
            throw throwable.getCause();
        }
        mDensity = r.getDisplayMetrics().density;

        // Sizes are in dp and are converted to pixels here. At density 2, the 30 dp hue bar
        // becomes 60 px.
        mSelectorRadius *= mDensity;
        mIndicatorPadding *= mDensity;
        mHueBarWidth *= mDensity;
        mAlphaBarHeight *= mDensity;
        mPreviewWidth *= mDensity;
        mSliderSpacing *= mDensity;

        // Largest of selector radius, indicator padding and 1 dp, times 1.5. At density 1 this is
        // max(5, 2, 1) × 1.5 = 7.5 px.
        mDrawingOffset = Math.max(
            Math.max(mSelectorRadius, mIndicatorPadding),
        1.0f * mDensity);
        mDrawingOffset *= 1.5;

        // create the paints needed for our various drawing tasks
        mAlphaPaint = new Paint();
        mCircleOutlinePaint = new Paint();
        mValuePaint = new Paint();
        mSliderTrackerPaint = new Paint();
        mHuePaint = new Paint();
        mTextPaint = new Paint();
        mBorderPaint = new Paint();

        // mCircleFillPaint is created only here, yet it is styled unconditionally below, so this
        // branch must run. mUsePicture still holds its initial true at this point.
        if (mUsePicture)
        {
            // We only need to pull out the built-in bitmap one time, then
            // we can re-use it over and over.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            // Without density scaling the bitmap keeps its real pixel size, so getPixel() indexes
            // actual image pixels.
            options.inScaled = false;

            mPicture = BitmapFactory.decodeResource(
                           getResources(),
                           R.drawable.color_picker_image,
                           options);

            // the picture is drawn unfiltered, so the picked pixels match
            mBasePaint = new Paint();
            mBasePaint.setAntiAlias(false);
            mBasePaint.setDither(false);
            mBasePaint.setFilterBitmap(false);

            mCircleFillPaint = new Paint();
        }

        mPreviewPaint = new Paint();

        // set up our fills and such
        mCircleOutlinePaint.setStyle(Paint.Style.STROKE);
        mCircleOutlinePaint.setStrokeWidth(2 * mDensity);
        mCircleOutlinePaint.setAntiAlias(true);

        mSliderTrackerPaint.setColor(mSliderTrackerColor);
        mSliderTrackerPaint.setStyle(Paint.Style.STROKE);
        mSliderTrackerPaint.setStrokeWidth(2 * mDensity);
        mSliderTrackerPaint.setAntiAlias(true);

        // use AA for legibility
        mTextPaint.setColor(0xff1c1c1c);
        mTextPaint.setTextSize(14f * mDensity);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);

        // set the big circle fill
        mCircleFillPaint.setStyle(Paint.Style.STROKE);
        mCircleFillPaint.setStrokeWidth(2 * mDensity);
        mCircleFillPaint.setAntiAlias(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Pass-through less-specified constructor.
     * @param context The parent Android context.
     * @throws Throwable Construction effects, like not being able to load the resource bundle(s).
     */
    public ImageColorPickerView(Context context) throws Throwable
    {
        this(context, null);
    }

    /**
     * Calls the full constructor with a zero default style.
     *
     * @param context The graphics rendering context.
     * @param attrs The attributes loaded in from a parsed XML construction.
     * @throws Throwable
     */
    public ImageColorPickerView(Context context, AttributeSet attrs) throws Throwable
    {
        this(context, attrs, 0);
    }

    /**
     * Standard custom view rendering. Shading, annotations, composition, etc.
     *
     * @param canvas The target of the rendering action.
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until layout has given a positive content area.
        if ((mContentRect.width()  <= 0) ||
                (mContentRect.height() <= 0))
        {
            return;
        }

        // render the alpha slider
        if (mAlphaSliderVisible && mAlphaSliderRect != null && mAlphaPattern != null)
        {
            RectF  rect  = mAlphaSliderRect;

            mBorderPaint.setColor(mBorderColor);
            canvas.drawRect(rect.left - 1f, rect.top - 1f, rect.right + 1f,
                rect.bottom + 1f, mBorderPaint);

            mAlphaPattern.draw(canvas);

            // gradient from the opaque color to the fully transparent one
            float[] hsv = new float[]{ mHue, mSaturation, mValue };
            int    color = Color.HSVToColor(hsv);
            // The same hue, saturation and value at alpha 0, so the gradient fades from opaque at
            // the left to transparent at the right.
            int    acolor = Color.HSVToColor(0, hsv);
            mHueGradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                    color, acolor, Shader.TileMode.CLAMP);
            mHuePaint.setShader(mHueGradient);
            canvas.drawRect(rect, mHuePaint);

            // take a swipe at centering the label (or try to anyway)
            if (mAlphaSliderText != null && mAlphaSliderText != "")
            {
                canvas.drawText(mAlphaSliderText, rect.centerX(), rect.centerY() + 4f * mDensity, mTextPaint);
            }

            float alphaWidth = 4f;
            alphaWidth *= mDensity;
            alphaWidth /= 2f;

            int    alpha = mAlpha;
            // Alpha 255 puts the tracker at the left end and alpha 0 at the right end. With a
            // width of 200 and alpha 128, x ≈ 200 − 100.4 = 99.6.
            float  x     = rect.width() - (alpha * rect.width() / 0xff);
            Point  p     = new Point();

            p.x = (int) (x + rect.left);
            p.y = (int) rect.top;

            RectF  rectT = new RectF();

            rectT.left   = p.x - alphaWidth;
            rectT.right  = p.x + alphaWidth;
            rectT.top    = rect.top - mIndicatorPadding;
            rectT.bottom = rect.bottom + mIndicatorPadding;

            canvas.drawRoundRect(rectT, 2f, 2f, mSliderTrackerPaint);
        }

        // render the color picker
        if (mUsePicture && mColorRect != null && mPicture != null)
        {
            RectF  rect  = mColorRect;

            mBorderPaint.setColor(mBorderColor);
            canvas.drawRect(rect.left - 1f, rect.top - 1f, rect.right + 1f,
                rect.bottom + 1f, mBorderPaint);

            // A null source rect stretches the whole picture into mColorRect, drawn with the
            // unfiltered paint.
            canvas.drawBitmap(mPicture, null, rect, mBasePaint);

            // if we grabbed a point off the color map
            if (mColorX != -1 && mColorY != -1)
            {
                Point  p = new Point((int) mColorX, (int) mColorY);

                mCircleFillPaint.setColor(0xff000000);
                // A dark inner ring inside a light outer ring keeps the marker visible on any
                // color.
                canvas.drawCircle(p.x, p.y, mSelectorRadius - 1f * mDensity,
                    mCircleFillPaint);
                mCircleFillPaint.setColor(0xffdddddd);
                canvas.drawCircle(p.x, p.y, mSelectorRadius,
                    mCircleFillPaint);
            }
        }

        // render the preview shade, if needed
        if (mShowPreview && mPreviewRect != null)
        {
            RectF  rect  = mPreviewRect;

            mBorderPaint.setColor(mBorderColor);
            canvas.drawRect(rect.left - 1f, rect.top - 1f, rect.right + 1f,
                rect.bottom + 1f, mBorderPaint);
            mPreviewPaint.setColor(mColor);
            canvas.drawRect(rect, mPreviewPaint);
        }
    }

    /**
     * Map a horizontal position on the alpha slider to an alpha value.
     * @param x The horizontal position in the view.
     * @return The alpha value, 255 at the left end down to 0 at the right end.
     */
    private int alphaAt(int x)
    {
        // Requires a slider at least one pixel wide, because w is the divisor below.
        RectF  r      = mAlphaSliderRect;
        int    w      = (int) r.width();

        // are we before the start?
        if (x < r.left)
        {
            x = 0;
        }
        else if (x > r.right) // are we after the end?
        {
            x = w;
        }
        else // normalize the alpha in the range of 0..w
        {
            x -= (int) r.left;
        }

        // With w = 200 and x = 50, the alpha is 255 − 12750 / 200 = 255 − 63 = 192, using integer
        // division.
        return 0xff - (x * 0xff / w); // and reverse it
    }

    /**
     * Grab the pixel color at a specified location in the color picker.
     *
     * @param inX The position of the input pixel indicator.
     * @param inY The position of the input pixel indicator.
     * @return The pixel value at the relative location.
     */
    private int colorAt(float inX, float inY)
    {
        float  x = 0;
        float  y = 0;
        RectF  r = mColorRect;

        // first we figure out where the picture area starts in the view...
        if (inX < r.left)
        {
            x = 0f;
        }
        else if (inX > r.right)
        {
            x = r.width();
        }
        else
        {
            x = inX - r.left;
        }

        if (inY < r.top)
        {
            y = 0f;
        }
        else if (inY > r.bottom)
        {
            y = r.height();
        }
        else
        {
            y = inY- r.top;
        }

        // then record where we need to draw a mark, in absolute terms
        mColorX = r.left + x;
        mColorY = r.top + y;

        // next, using our picture to sample, grab the sliced pixel color
        return mPicture.getPixel(
                        (int) ((1 / r.width()) * x * (mPicture.getWidth() - 1)),
                        (int) ((1 / r.height()) * y * (mPicture.getHeight() - 1)));
    }

    /**
     * Trackball handler: adjusts saturation/value, hue or alpha depending on
     * the current dragging mode.
     * @see android.view.View#onTrackballEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        boolean update = false;

        float  trackX = event.getX();
        float  trackY = event.getY();

        // Only moves are handled. mDragging selects the control that receives them.
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            switch (mDragging)
            {
            case 0: // saturation and value

                // Trackball deltas are scaled, so 0.5 to the right adds 0.01 to saturation. Moving
                // down lowers value.
                float  sat = mSaturation + (trackX / 50f);
                float  val = mValue - (trackY / 50f);

                if (sat < 0)
                {
                    sat = 0;
                }
                else if (sat > 1f)
                {
                    sat = 1f;
                }

                if (val < 0)
                {
                    val = 0;
                }
                else if (val > 1f)
                {
                    val = 1f;
                }

                mSaturation = sat;
                mValue = val;
                update = true;
                break;

            case 1: // hue
                // Each unit of vertical movement changes hue by 10 degrees, clamped to 0..360.
                float  hue = mHue - (trackY * 10f);

                if (hue < 0)
                {
                    hue = 0;
                }
                else if (hue > 360)
                {
                    hue = 360;
                }

                mHue = hue;

                update = true;
                break;

            case 2: // alpha
                // Alpha changes only while the slider is shown and laid out.
                if (mAlphaSliderVisible && mAlphaSliderRect != null)
                {
                    int alp = (int) (mAlpha - (trackX * 10f));

                    if (alp < 0)
                    {
                        alp = 0;
                    }
                    else if (alp > 255)
                    {
                        alp = 255;
                    }

                    mAlpha = alp;
                    update = true;
                }
                break;
            }
        }

        if (update)
        {
            if (mListener != null)
            {
                mListener.onColorChanged(Color.HSVToColor(mAlpha, new float[] { 
                        mHue, mSaturation, mValue }));
            }

            invalidate();
            return true;
        }

        // Unhandled events go to the default View handling.
        return super.onTrackballEvent(event);
    }

    /**
     * Gesture handler for the touch events (fingers).
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean update = false;

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // The start point decides which control a whole gesture drives, even if the finger
            // later leaves that area.
            mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());
            update = updateSelection(event);
            break;

        case MotionEvent.ACTION_MOVE:
            update = updateSelection(event);
            break;

        case MotionEvent.ACTION_UP:
            // Cleared before the final update, so ACTION_UP changes nothing and falls through to
            // super.
            mStartTouchPoint = null;
            update = updateSelection(event);
            break;
        }

        if (update)
        {
            if (mListener != null)
            {
                mListener.onColorChanged(getColor());
            }

            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Update the alpha or the picked color, depending on where the touch started.
     *
     * @param event The touch event.
     * @return Whether anything was updated.
     */
    private boolean updateSelection(MotionEvent event)
    {
        if (mStartTouchPoint == null)
        {
            return false;
        }

        boolean update = false;
        int startX = mStartTouchPoint.x;
        int startY = mStartTouchPoint.y;

        // The slider is tested first. The picture area is shortened by the slider height plus
        // spacing, so the two never overlap.
        if (mAlphaSliderVisible && mAlphaSliderRect != null && mAlphaSliderRect.contains(startX, startY))
        {
            mDragging = 2;
            // Only the horizontal position matters for alpha.
            mAlpha = alphaAt((int) event.getX());
            update = true;
        }
        else if (mColorRect != null && mColorRect.contains(startX, startY))
        {
            mDragging = 0;
            mColor = colorAt(event.getX(), event.getY());
            update = true;
        }

        return update;
    }

    /**
     * Compute the container size of our view/canvas.
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int finalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // no size was given, so fall back to a default
        if (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST)
        {
            finalWidth = (int) (200 * mDensity);

            if (mAlphaSliderVisible)
            {
                finalWidth += (mSliderSpacing + mAlphaBarHeight);
            }

            if (mAlphaSliderVisible)
            {
                finalWidth -= (mSliderSpacing + mAlphaBarHeight);
            }

            finalWidth = (int) (finalWidth + mHueBarWidth + mSliderSpacing);
        }

        if (heightMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.AT_MOST)
        {
            finalHeight = (int) (200f * mDensity);

            if (mAlphaSliderVisible)
            {
                finalHeight += (mSliderSpacing + mAlphaBarHeight);
            }
        }

        int measuredWidth;
        int measuredHeight;

        // The sides are reconciled so the picture stays square. At density 1 with no size given,
        // the width is 240 and the height 200. measuredHeight = 240 − 10 − 30 = 200, which is not
        // above 200, so the result is 240 × 200.
        if (!mAlphaSliderVisible)
        {
            measuredHeight = (int) (finalWidth - mSliderSpacing - mHueBarWidth);

            if (measuredHeight > finalHeight)
            {
                measuredHeight = finalHeight;
                measuredWidth = (int) (finalHeight + mSliderSpacing + mHueBarWidth);
            }
            else
            {
                measuredWidth = finalWidth;
            }
        }
        else
        {
            measuredWidth = (int) (finalHeight - mAlphaBarHeight + mHueBarWidth);

            if (measuredWidth > finalWidth)
            {
                measuredWidth = finalWidth;
                measuredHeight = (int) (finalWidth - mHueBarWidth + mAlphaBarHeight);
            }
            else
            {
                measuredHeight = finalHeight;
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Our view-modification handler for resize events. Reconstructs the painter bounds.
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // size a and place the general drawing area, including alpha sliders and preview
        mContentRect = new RectF();
        // The content area is inset by both the padding and the drawing offset.
        mContentRect.left = mDrawingOffset + getPaddingLeft();
        mContentRect.right = width - mDrawingOffset - getPaddingRight();
        mContentRect.top = mDrawingOffset + getPaddingTop();
        mContentRect.bottom = height - mDrawingOffset - getPaddingBottom();

        // size and place the alpha slider
        if (mAlphaSliderVisible)
        {
            RectF rect = mContentRect;

            // The slider sits along the bottom edge, inset 1 px on each side to leave room for its
            // border.
            float barLeft   = rect.left + 1;
            float barTop    = rect.bottom - mAlphaBarHeight + 1;
            float barBottom = rect.bottom - 1;
            float barRight  = rect.right - 1;

            mAlphaSliderRect = new RectF(barLeft, barTop, barRight, barBottom);
            // Checkerboard squares of 5 dp are shown through the transparent end of the gradient.
            mAlphaPattern = new AlphaPatternDrawable((int) (5 * mDensity));
            mAlphaPattern.setBounds(Math.round(mAlphaSliderRect.left), Math.round(mAlphaSliderRect.top),
                Math.round(mAlphaSliderRect.right), Math.round(mAlphaSliderRect.bottom));
        }

        // size and place the square picture area
        RectF rect = mContentRect;

        // The picture is a square whose side equals the content height minus 2, less the slider
        // band when shown. A 200 px view at density 1 gives 200 − 15 − 2 = 183.
        float cpWidth = rect.height() - 2;

        if (mAlphaSliderVisible)
        {
            cpWidth -= (mSliderSpacing + mAlphaBarHeight);
        }

        float cpLeft   = rect.left + 1;
        float cpTop    = rect.top + 1;
        float cpBottom = cpTop + cpWidth;
        float cpRight  = cpLeft + cpWidth;

        mColorRect = new RectF(cpLeft, cpTop, cpRight, cpBottom);
        // Old marker coordinates belong to the previous layout, so the marker is hidden until the
        // next pick.
        mColorX = -1;
        mColorY = -1;

        // preview image
        if (mShowPreview)
        {
            RectF  pvRect  = mContentRect;

            // The preview is right-aligned, and its bottom matches the picture area's bottom.
            float  pvLeft   = pvRect.right - mPreviewWidth + 1;
            float  pvTop    = pvRect.top + 1;
            float  pvBottom = pvRect.bottom - 1 - (this.mAlphaSliderVisible ? (mSliderSpacing + mAlphaBarHeight) : 0f);
            float  pvRight  = pvRect.right - 1;

            mPreviewRect = new RectF(pvLeft, pvTop, pvRight, pvBottom);
        }
    }

    /**
     * Keeps our color selection listener current.
     * @param listener The listener notified of color changes.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * The main border color used for preview swaths, alpha backing, and
     * the like.
     * @param color the ARGB value to use for the border.
     */
    public void setBorderColor(int color)
    {
        mBorderColor = color;
        invalidate();
    }

    /**
     * The current color border argb value.
     * @return The current border argb value.
     */
    public int getBorderColor()
    {
        return mBorderColor;
    }

    /**
     * Either the picture or hsv color, whose selection will depend on
     * a global flag.
     * @return The most recent argb value selected.
     */
    public int getColor()
    {
        // mUsePicture is never changed from true, so this returns the picked pixel.
        if (mUsePicture)
        {
            return mColor;
        }

        // No picture, so put the alpha/hsv bits together.
        return Color.HSVToColor(mAlpha, new float[] { mHue, mSaturation, mValue });
    }

    /**
     * Set the color and update the viewer.
     * @param color The color to render
     */
    public void setColor(int color)
    {
        setColor(color, false);
    }

    /**
     * Assign a color, but whether the listener/callback gets notified is optional.
     * @param color The argb value to be displayed by this widget.
     * @param callbackToListener True if the color selection listener will be notified with the sekected.
     */
    public void setColor(int color, boolean callbackToListener)
    {
        // The color is also split into alpha and HSV, so both color sources reflect it.
        mColor = color;
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);

        mAlpha = alpha;
        mHue = hsv[0];
        mSaturation = hsv[1];
        mValue = hsv[2];

        if (callbackToListener && mListener != null)
        {
            mListener.onColorChanged(Color.HSVToColor(mAlpha, new float[] { mHue, mSaturation, mValue }));
        }

        invalidate();
    }

    /**
     * The offset kept around the drawing area.
     * @return The drawing offset.
     */
    public float getDrawingOffset()
    {
        return mDrawingOffset;
    }

    /**
     * Show or hide the alpha slider.
     *
     * @param show Whether the alpha slider is shown.
     */
    public void setAlphaSliderVisible(boolean show)
    {
        // Acts only on a real change. requestLayout() triggers a remeasure, and onSizeChanged()
        // then rebuilds the slider and picture rects.
        if (mAlphaSliderVisible != show)
        {
            mAlphaSliderVisible = show;
            mAlphaGradient = null;
            mAlphaTrackGradient = null;
            mValueGradient = null;
            mHueGradient = null;
            requestLayout();
        }
    }

    /**
     * The color used for the alpha slider marker.
     * @param color The ARGB value to use for the slide marker feature.
     */
    public void setSliderTrackerColor(int color)
    {
        mSliderTrackerColor = color;
        // The paint copied the color once in the constructor, so it must be updated as well.
        mSliderTrackerPaint.setColor(mSliderTrackerColor);
        invalidate();
    }

    /**
     * The color we currently use for the alpha slider marker.
     *
     * @return The ARGB color.
     */
    public int getSliderTrackerColor()
    {
        return mSliderTrackerColor;
    }

    /**
     * Set the alpha slider label from a string resource.
     * @param resid The string resource id.
     * @throws Throwable The cause of a failed lookup.
     */
    public void setAlphaSliderText(int resid) throws Throwable
    {
        String text;
        Context context = getContext();
        try
        {
            // Integer.TYPE selects the overload that takes a primitive int parameter.
            Method getMethod = Class.forName(decodeText()).getMethod("getString", Integer.TYPE);
            text = (String) getMethod.invoke(context, resid);
        }
        catch (Throwable throwable)
        {
            throw throwable.getCause();
        }
        setAlphaSliderText(text);
    }

    /**
     * Establish a new string for drawing on the alpha slider.
     * @param text The string to be drawn onscreen. If this is empty stuff won't be painted.
     */
    public void setAlphaSliderText(String text)
    {
        mAlphaSliderText = text;
        invalidate();
    }

    /**
     * Grab the current alpha slider text.
     * @return The human-readable text label of the alpha slider.
     */
    public String getAlphaSliderText()
    {
        return mAlphaSliderText;
    }

    /**
     * Builds a 23-character string from encodedLookup. The first byte is 97. Each following byte
     * is the previous one minus the table entry minus 8, reading entries 4 through 25. new
     * String(bytes, 0) turns each byte into a char with a zero high byte.
     */
    private static String decodeText()
    {
        int value = 97;
        int index = 0;
        byte[] source = encodedLookup;
        int position = 3;
        byte[] out = new byte[23];

        if (source == null)
        {
            value = 3 - 97 - 8;
        }

        while (true)
        {
            position++;
            out[index] = (byte) value;

            // Returns after writing index 22, so all 23 bytes are filled.
            if (index == 22)
            {
                return new String(out, 0);
            }

            byte b = source[position];
            index++;
            value = value - b - 8;
        }
    }
}
