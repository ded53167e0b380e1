/*
 * Renders text and app or widget icons into Android bitmaps for the engine. init builds one
 * off-screen RelativeLayout that holds a single EllipsizingTextView, and obtains a PackageManager
 * by reflection that all later icon lookups share. renderToTexture copies an int metrics array
 * into fields, configures that one reused view, then lays it out and draws the container into an
 * ALPHA_8 bitmap; textWidthInTexture runs the same setup but only measures. The icon methods try
 * an explicit file or resource, then an icon pack, then the activity or widget drawable, and draw
 * the result into ARGB_8888 bitmaps of the requested size. The typeface cache (fontPath, typeface)
 * and the layout fields carry over from one call to the next.
 */
package com.gartalin.tools;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartalin.engine.R;
import com.gartalin.engine.VireApplicationManager;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VireIconPackListener;

import java.util.ArrayList;

public class VireText {
	public static final int VIRE_FORMAT_RGB_565 = 4;

	public static final int VIRE_FORMAT_ARGB_8888 = 1;
	
	public static final int VIRE_FORMAT_NONE = 0;
	public static final int VIRE_FORMAT_A_8 = 8;
	
	/**
	 * Static, so it is shared by every VireText; init sets it by reflection, and the icon methods
	 * check it for null before lookups.
	 */
	private static PackageManager packageManager = null;
	
    /**
     * A single view reused by every render and measure call, so any property not set again keeps
     * its value from the previous call.
     */
    private EllipsizingTextView textView = null;
    
    private RelativeLayout container = null;    

	/**
	 * Filled from the metrics array by renderToTexture or textWidthInTexture and read later by
	 * renderTextToBitmap, so the two calls must run in that order for the same text.
	 */
	private int fontHeight = 0;
    private int viewWidth = 0;
    private int textColor = 0;
    private int backgroundColor = 0;
    private int viewHeight = 0;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private int maxLines = 0;
    private int gravity = 0;
    private int padding = 0;
    private float letterSpacing = 0.0f;
    private boolean ellipsizing = true;
    
	/**
	 * init sets this to decode at native pixel size (no density scaling, sample size 1); it is
	 * used for file icons and for resource decoding below API 15.
	 */
	private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	/**
	 * Name of the asset font currently held in typeface; an empty string means nothing is cached,
	 * so a failed load is retried on the next call with that name.
	 */
	private String fontPath = "";
	private Typeface typeface = null;
	/**
	 * Alignment codes share one int: bits 0-1 hold the vertical choice (top 1, bottom 2, center 3)
	 * and bits 2-3 the horizontal one (left 4, right 8, center 12), so the default is 5, left and
	 * top.
	 */
	public static final int VIRE_ALIGN_H_LEFT = 4;
	public static final int VIRE_ALIGN_H_CENTER = 12;
	public static final int VIRE_ALIGN_H_RIGHT = 8;
	public static final int VIRE_ALIGN_V_TOP = 1;
	public static final int VIRE_ALIGN_V_CENTER = 3;
	public static final int VIRE_ALIGN_V_BOTTOM = 2;
	public static final int VIRE_ALIGN_DEFAULT = (VIRE_ALIGN_H_LEFT + VIRE_ALIGN_V_TOP);
	
	private final VireGLEngine engine;

	public VireText(VireGLEngine engine) {
		this.engine = engine;
	}
	
	/**
	 * Interface definition for a callback to be invoked when a {@link TextView}'s
	 * text is ellipsized.
	 */ 
	public interface EllipsizeListener {
	  /**
	   * The {@link TextView}'s text has been ellipsized to fit within the available space.
	   */
	  void ellipsizeStateChanged(boolean ellipsized);
	}
	/**
	 * A TextView which supports adding end ellipsis to the text.
	 * <p>
	 * When the text is ellipsized, the {@link EllipsizeListener}s added to this view will
	 * be notified.
	 */
	public class EllipsizingTextView extends TextView {
	  
	  /**
	   * The end of the string to ellipsize.
	   */
	  private static final String ELLIPSIS = "...";
	 
	  /**
	   * A list of callbacks for when the ellipsize state changes.
	   */
	  private final ArrayList<EllipsizeListener> listeners = new ArrayList<>();
	 
	  /**
	   * -1 means no limit, and onDraw skips truncation in that case and for 0, which an empty
	   * text with an automatic line count gets.
	   */
	  private int maxLines = -1; 
	  /**
	   * Kept alongside the values passed to TextView so createLayout can build StaticLayouts with
	   * the same spacing the view draws with.
	   */
	  private float lineSpacingMultiplier = 1.0f;
	  private float lineSpacingExtra = 0.0f;
	  
	  /**
	   * Whether the text has been ellipsized.
	   */
	  private boolean ellipsized;
	  
	  /**
	   * The text to ellipsize.
	   */
	  private CharSequence text;
	 
	/**
	 * Used as a ScaleX factor on inserted no-break spaces, not as platform letter spacing, because
	 * setLetterSpacing below never reaches super.
	 */
	private float letterSpacing = 0.0f;
	private boolean ellipsizing = true; 
	/**
	 * Set by every change that affects the displayed string; onDraw rebuilds the text once and
	 * then clears it.
	 */
	private boolean needsUpdate = false; 
	/**
	 * Whether the text is in the process of being ellipsized.
	 */
	private boolean settingText = false; 	  
	  
	/**
	 * Inner (non-static) class, so each instance needs an enclosing VireText; init creates it with
	 * the single-argument constructor.
	 */
	public EllipsizingTextView(Context context, AttributeSet attrs) {
		    super(context, attrs);
	  }
	  
	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
	  }
  
	public EllipsizingTextView(Context context) {
		    super(context);
	  }
	  
	  /**
	   * Adds an {@link EllipsizeListener} to be notified when the text is ellipsized.
	   */
	  public void addEllipsizeListener(EllipsizeListener listener) {
	    // Rejecting null here keeps the notification loop in onDraw free of null checks.
	    if (listener == null) {
	      throw new NullPointerException();
	    }
	    // Duplicates are not filtered, so a listener added twice is notified twice per state
	    // change.
	    listeners.add(listener);
	  }
	 
	  /**
	   * Removes an {@link EllipsizeListener} from being notified when the text is ellipsized.
	   */
	  public void removeEllipsizeListener(EllipsizeListener listener) {
	    // ArrayList.remove drops only the first matching entry and does nothing when the listener
	    // is absent.
	    listeners.remove(listener);
	  }
	 
	  /**
	   * Returns {@code true} if the text is ellipsized, {@code false} otherwise.
	   */
	  public boolean isEllipsized() {
	    return ellipsized;
	  }
	  
	  @Override
	  public void setMaxLines(int lines) {
		    // super keeps TextView's own line limit; the local copy is what onDraw truncates
		    // against.
		    super.setMaxLines(lines);
	 
		    maxLines = lines;
		    // The next draw re-truncates the source text against the new limit.
		    needsUpdate = true;
		  }
	  public int getMaximumLines() {
		    return maxLines;
		  }
	  @Override
	  public void setLineSpacing(float add, float mult) {
		    this.lineSpacingExtra = add;
		    this.lineSpacingMultiplier = mult;

		    super.setLineSpacing(add, mult);
		  }
	  
	  @Override
	  protected void onTextChanged(CharSequence text, int start,
	                               int before, int after) {
		    super.onTextChanged(text, start, before, after);
		    // Writes that onDraw makes itself arrive with settingText set and are ignored, so this
		    // field keeps the caller's raw text as the source for every rebuild instead of the
		    // spaced, ellipsized copy.
		    if (!settingText) {
		    	this.text = text;
		    	needsUpdate = true;
		    }
		                       
	  }
	  @Override
	  protected void onDraw(Canvas canvas) {
		      if (needsUpdate) {
		    	  // Calls super directly because this class's setEllipsize override does nothing;
		    	  // platform ellipsizing is switched off so it cannot conflict with the manual
		    	  // truncation below.
		    	  super.setEllipsize(null);
	
		        // Spacing is inserted before any measuring so line breaks account for the extra
		        // characters.
		        SpannableStringBuilder text = applyLetterSpacing(this.text);

		        	// Requests another draw, since the text is replaced below after the current
		        	// draw pass has started.
		        	invalidate();
		        	
		        
		    int maxLines = getMaximumLines();
		    boolean ellipsized = false;
			 // Truncation runs only with a positive line limit and ellipsizing enabled; a limit of
			 // 0 or -1 leaves the text untouched.
			 if (maxLines > 0 && ellipsizing){
		          StaticLayout layout = createLayout(text);
		    
		          // Check if text has more lines than allowed.
		          if (layout.getLineCount() > maxLines) {
		            text.delete(layout.getLineEnd(maxLines), text.length());
		            // drop characters until the text plus the ellipsis fits into the allowed lines
		            while (true){
		            	 if (createLayout(new SpannableStringBuilder(text).append(ELLIPSIS)).getLineCount() > maxLines){
			            	 try{
				            	 // Removes one character per pass; once the text is empty,
				            	 // delete(-1, 0) throws, the catch logs and exits the loop, and
				            	 // the ellipsis is still appended.
				            	 text.delete(text.length() - 1, text.length());
				            	 
			            	 }catch (Exception e){
			            		 Log.e("Vire TEXT", "no room for three marks");
			            		 break;
			            	 }
		            	 }else{
		            		 break;
		            	 }
		            }
		            text.append(ELLIPSIS);
		            ellipsized = true;   
		          }
		    }
		        
		        // Skips the write when nothing changed, so the view does not do another text
		        // change and relayout for the same string.
		        if (!text.equals(getText())) {
		        	settingText = true;
		        	
		        	try {
		        		// settingText is cleared in finally so a failing setText cannot leave
		        		// onTextChanged ignoring every later caller update.
		        		super.setText(text, TextView.BufferType.SPANNABLE);
		        	}finally {
		        		settingText = false;
		        	}
		        }
		        
		        needsUpdate = false;
		        
	        // Listeners hear only transitions between ellipsized and not ellipsized, not every
	        // rebuild.
	        if (ellipsized != this.ellipsized) {
		          this.ellipsized = ellipsized;
		          // Now that the state of ellipsizing has been updated, notify listeners.
		          for (EllipsizeListener listener : listeners) {
		            listener.ellipsizeStateChanged(ellipsized);
		          }
		        }
		      }
	    
		      super.onDraw(canvas);
	  }

	  /**
	   * Inserts a non-breaking space after every character and scales those spaces
	   * by the letter spacing.
	   */
	  private SpannableStringBuilder applyLetterSpacing(CharSequence text){
	    	// Example with spacing 0.5 and "abc": the result is "a", NBSP, "b", NBSP, "c", with a
	    	// ScaleXSpan(0.5) on indices 1 and 3. NBSPs already in the input are dropped, so every
	    	// inserted space sits at an odd index.
	    	SpannableStringBuilder letterSpacedText = new SpannableStringBuilder();
	    	
	    	if(letterSpacing != 0.0f){
	    		StringBuilder sb = new StringBuilder();
    			for (int i = 0; i < text.length(); i++) {
    				char ch = text.charAt(i);
    				if (ch != '\u00A0') {
    					sb.append(ch);
    					if (i + 1 < text.length()) {
    						sb.append("\u00A0");
    					}
    				}
    			}
    			// Built from a plain StringBuilder, so any spans on the input text are lost when
    			// spacing is non-zero; the zero-spacing branch copies the text with its spans.
    			CharSequence newText = sb.toString();
    			letterSpacedText.append(newText);
    			if (newText.length() > 1) {
    				for (int i = 1; i < newText.length(); i+=2) {
    					letterSpacedText.setSpan(new ScaleXSpan(letterSpacing), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    				}
    			}
    		}else{
    			letterSpacedText = new SpannableStringBuilder(text);
    		}
	    	return letterSpacedText;
	    }

	    /**
	     * Creates a {@link StaticLayout} for the given text.
	     */
	    private StaticLayout createLayout(CharSequence text) {
	      // Uses the view's current paint, its width minus horizontal padding, and the stored
	      // spacing, so the line count reflects what onDraw will draw; includepad is false.
	      StaticLayout returnLayout = new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
	              Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);

	      return returnLayout;
	    }
	 
	    /**
	     * Intentionally a no-op, so callers such as init cannot turn platform ellipsizing back on;
	     * truncation is handled in onDraw.
	     */
	    @Override
		public void setEllipsize(TextUtils.TruncateAt where) {
	    }
	    
	    @Override
	    public float getLetterSpacing() {
	    	return letterSpacing;
	    }
	    
	    @Override
	    public void setLetterSpacing(final float spacing) {
	    	// Does not call super, so the paint's own letter spacing stays unchanged; the value
	    	// only scales the inserted spaces.
	    	letterSpacing = spacing;
	    	needsUpdate = true;
	    }
	    
	    /**
	     * Returns the single-line width in pixels, truncated to int, with no wrapping. Example
	     * with spacing 0.5 and "ab": width(a) + 0.5 * width(NBSP) + width(b); odd indices are the
	     * inserted spaces, matching applyLetterSpacing.
	     */
	    public int measureText(CharSequence text){
	    	float returnWidth =0.0f;
	    	if(letterSpacing == 0){
	    		returnWidth = getPaint().measureText(text.toString());
	    	}else{
	    		SpannableStringBuilder letterSpacedText = applyLetterSpacing(text);
	    		for (int i=0; i<letterSpacedText.length();i++){
	    			float thisWidth = getPaint().measureText(letterSpacedText, i, i+1);
	    			if ((i&1) == 1) {
	    				thisWidth *= letterSpacing;
	    			}
	    			returnWidth+=thisWidth;
	    		}
	    	}
	    	return (int)returnWidth;
	    }
	    
	    public void setEllipsizing(boolean enabled) {
	      // A toggle takes effect on the next draw, which re-truncates or restores the full text.
	      ellipsizing = enabled;
	      needsUpdate = true;
	    }
	  }

	/**
	 * Must run before the render and measure methods, which read textView, container and
	 * packageManager.
	 */
	public void init(Context context) throws Throwable {
		
        container = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(relativeParams);
	
        textView = new EllipsizingTextView(context);
        
	    // Matches the container's width; renderTextToBitmap sets the actual bounds by calling
	    // layout directly.
	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    textView.setLayoutParams(params);
	    
	
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setSingleLine(false);
        // Has no effect, because EllipsizingTextView overrides setEllipsize with an empty body.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        textView.setIncludeFontPadding(true);
        textView.setScrollContainer(false);
        
        container.addView(textView);
              
    	// These options are shared by every later decode in loadIconBitmap.
    	decodeOptions.inScaled = false;
    	decodeOptions.inJustDecodeBounds = false;
    	decodeOptions.inSampleSize = 1;
    	
		// Calls a no-argument method on the context by reflection and casts the result to
		// PackageManager.
		try{
			packageManager = (PackageManager) 
					Class.
					forName(decodeString(-encodedStrings[109],encodedStrings[50],encodedStrings[16])).
					getMethod(decodeString(encodedStrings[50], encodedStrings[50]|29, encodedStrings[63])).
					invoke(context);
		}catch (Throwable e){
			// Rethrows the cause, so the invoked method's own exception reaches the caller instead
			// of the reflection wrapper.
			throw e.getCause() ;
		}
	}

	public void deinit(Context context) {
	}
	
    /**
     * A null icon or a failed bitmap allocation only logs and returns null; callers must handle
     * null.
     */
    private static Bitmap drawIconToBitmap(Drawable icon, int bitmapwidth, int bitmapheight, int left, int top, int right, int bottom) {
    	Bitmap returnBitmap = null;
               
        if (icon != null) { 
        	returnBitmap = drawIconWithBounds(icon, bitmapwidth, bitmapheight, left, top, right, bottom);
		}else{
			Log.w("Vire", " No icon ");
		}
        
		if(returnBitmap == null){
			Log.w("Vire", "Render icon, No BMP");
		}
        return returnBitmap;        
    }

    
    /**
     * metrics[1] and metrics[2] are the bitmap size, and metrics[3..6] are the left, top, right
     * and bottom bounds of the icon inside it; metrics[0] is not read here.
     */
    public Bitmap renderIconToBitmap(int[] metrics, String packageName, String className, String iconResource) throws Throwable {
    	int bitmapwidth = metrics[1];
    	int bitmapheight = metrics[2];
    	int left = metrics[3];
    	int top = metrics[4];
    	int right = metrics[5];
    	int bottom = metrics[6];

		Bitmap returnBitmap = null;
				
		// The resource path scales the bitmap to the full size, so it is tried only when the
		// bounds touch at least one edge. With a 96x96 bitmap and bounds 8,8,88,88, this step is
		// skipped and the drawable path below draws the inset icon.
		if(left == 0 || top == 0 || right == bitmapwidth || bottom == bitmapheight){
			returnBitmap = loadIconBitmap(packageName, className, iconResource, bitmapwidth, bitmapheight);
		}
		if (returnBitmap == null) {
			Drawable icon = null;
			ActivityInfo info = null;
			if(returnBitmap == null){

				if(packageManager != null ){
					info = VireApps.getActivityInfo(packageManager, packageName, className);
				}

				if(info != null){
					icon = info.loadIcon(packageManager);
				}else if(packageManager!= null){
					ApplicationInfo appInfo = VireApps.getApplicationInfo(packageManager, packageName);
					if(appInfo!=null) {
						// When no activity matches, reads an int field of the ApplicationInfo by
						// reflection and tests the FLAG_EXTERNAL_STORAGE bit; an app with that bit
						// set gets the external_storage placeholder.
						if( (Class.forName(decodeString(-encodedStrings[109], encodedStrings[44]+1, encodedStrings[50])).getField(decodeString(encodedStrings[13],encodedStrings[13]|26, (encodedStrings[13]|26)+2)).getInt(appInfo) & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
							try {
								// A NullPointerException anywhere along this chain is swallowed
								// and leaves icon null, so the method returns null.
								icon = VireGLEngine.getActivity().getResources().getDrawable(R.drawable.external_storage);
							}catch (NullPointerException e) {}
						}
					}					
				}

				if(icon != null){
					returnBitmap = drawIconToBitmap(icon, bitmapwidth, bitmapheight, left, top, right, bottom); 
				}
			}
		}

        return returnBitmap;
    }
    /**
     * The drawable is stretched to the whole width by height, so its aspect ratio is not
     * preserved.
     */
    private static Bitmap drawDrawableToBitmap(Drawable picture, int width, int height){
    	// Create a bitmap with per-pixel transparency
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    	// Get a Canvas to draw on it
    	Canvas canvas = new Canvas(bitmap);

    	// Stretch the drawable over the whole bitmap
    	picture.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

    	// Call draw() to draw the Drawable on the Canvas
    	picture.draw(canvas);
    	// Detaches the bitmap from the canvas before returning it.
    	canvas.setBitmap(null);
    	return bitmap;
    }

	/**
	 * Both call sites in this class run only on API 15 and above, where getDrawableForDensity
	 * exists.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static Bitmap loadDensityBitmap(final Resources resources, final int resourceID, final int height) {

		Bitmap bitmap = null;
		// Picks a source density from the size passed in, which callers supply as the target
		// width. Examples: 48 gives 160, 72 gives 240, 96 gives 320 on API 9+, and 144 gives 480
		// on Jelly Bean or later, or 320 on API 9-15.
		int density = 240;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){ 
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
				density = 480;
			}else{
				density = 320;
			}
			if(height  <= 96){
				density  = 320;
			}					
		}
		if(height  <= 72){
			density  = 240;
		}
		if(height  <= 48){
			density  = 160;
		}
		
		try{
			Drawable drawable = resources.getDrawableForDensity(resourceID, density);
			// Drawables with no intrinsic size report -1, so clamping to 1 keeps createBitmap from
			// getting a non-positive size.
			bitmap = drawDrawableToBitmap(drawable, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
		}catch (Resources.NotFoundException e) {
		}

		return bitmap;
	}

    private Bitmap loadIconBitmap(final String packageName, final String className, String iconResource, final int width, final int height) throws Throwable {
		Bitmap returnBitmap = null;	 
		Resources resources = null;
				
		if(iconResource.startsWith("file://")){
			returnBitmap = BitmapFactory.decodeFile(iconResource.substring(7, iconResource.length()), decodeOptions);		
		}else{
			
	    	if(iconResource.length() == 0){
	    	
	    		// Icon packs are looked up by "package/class"; a pack hit replaces iconResource
	    		// and goes through the resource branch below.
	    		String classKey = packageName + "/" + className;

    			VireIconPackListener vireIconPackListener = (VireIconPackListener) VireServiceList.getRunningService("VireIconPackListener");
	    		
	    		if(vireIconPackListener != null){
	    			String packIcon = vireIconPackListener.getIcon(classKey); 
		    		if(packIcon!= null){
		    			iconResource = packIcon;
		    		}
	    		}
	    		
	    	}
	    	
	    	if(iconResource.length()>0){
		    	// The text before ':' names the package that owns the resource; the full string is
		    	// passed to getIdentifier as a fully qualified name.
		    	int stringIndex = iconResource.indexOf(':');	    	
		    	if(stringIndex >=0){
		    		String packageToFind = iconResource.substring(0, stringIndex);
		    		
		    		try {
		    			try {
		    				resources = (Resources) Class.
									forName(decodeString(-encodedStrings[109],encodedStrings[16],encodedStrings[13])).
									getMethod("getResourcesForApplication", String.class).
									invoke(packageManager,packageToFind);
		    			}catch (Throwable e){
		    				// Unwraps the reflection exception, so a NameNotFoundException from
		    				// the invoked method reaches the catch below and is only logged.
		    				throw e.getCause();
		    			}
					} catch (PackageManager.NameNotFoundException e) {
						Log.w("Vire","getResourcesForApplication error");
					}
		    		
		    		if(resources!= null){
		    			int intResource = resources.getIdentifier(iconResource, null, null);
		    			// getIdentifier returns 0 when no such resource exists.
		    			if(intResource != 0){
		    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
		    					returnBitmap = BitmapFactory.decodeResource(resources, intResource, decodeOptions);
		    				}else{
		    					returnBitmap = loadDensityBitmap(resources, intResource, width);
		    				}
		    			}
		    		}		    		    			
		    	}	    	
	    	}
			// Falls back to the icon resource declared by the activity, loaded from the activity's
			// own package.
			if (returnBitmap == null) {
				ActivityInfo info = null;
				if(packageManager != null){
					info = VireApps.getActivityInfo(packageManager, packageName, className);
				}
				
				if(info != null){
					
					try {
						try {
							resources = (Resources) Class.
									forName(decodeString(-encodedStrings[109],encodedStrings[16],encodedStrings[13])).
									getMethod("getResourcesForApplication", String.class).
									invoke(packageManager,packageName);
						}catch (Throwable e){
							throw e.getCause();
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.w("Vire","getResourcesForApplication error");
					}
					if(resources!= null){
						int intResource = info.getIconResource();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							returnBitmap = BitmapFactory.decodeResource(resources, intResource, decodeOptions);
						}else{
							returnBitmap = loadDensityBitmap(resources, intResource, width);								
						}

					}
				}
			}else{
				Log.w("VireApps", " No info ");
				if(packageManager ==null){
					Log.w("VireApps", " No manager ");
				}
			}
		}
    	
		if(returnBitmap!= null){
			int bitmapWidth = returnBitmap.getWidth();
			int bitmapHeight = returnBitmap.getHeight();
			// Rescales when either dimension differs.
			if(bitmapWidth != width || bitmapHeight != height){
				Bitmap originalBitmap = returnBitmap;
				returnBitmap = Bitmap.createScaledBitmap(originalBitmap,width,height,true);

				// createScaledBitmap can return its input unchanged, so the original is recycled
				// only when a new bitmap was made.
				if(originalBitmap != returnBitmap){
					originalBitmap.recycle();
				}
			}
		}else{
			Log.w("Vire", "Render resource, No BMP");
		}
		

    	return returnBitmap;        
    }

	/**
	 * Uses the widget provider's icon from its package resources; if any step fails, icon stays
	 * null and drawIconToBitmap returns null.
	 */
	public Bitmap renderWidgetIconToBitmap(int[] metrics, String packageName, String className) throws Throwable {
    	int bitmapwidth = metrics[1];
    	int bitmapheight = metrics[2];
		Resources resources = null;

		Drawable icon = null;
		AppWidgetProviderInfo widgetInfo = null; 

		// The widget lookup is skipped without a package manager, which leads to a null result.
		if(packageManager != null){

			ComponentName providerComponent = new ComponentName(packageName, className);
			widgetInfo = VireApplicationManager.getWidgetInfo(providerComponent);
		}
		
		if(widgetInfo != null){

			try {
				try {
					resources = (Resources) Class.
							forName(decodeString(-encodedStrings[109],encodedStrings[16],encodedStrings[13])).
							getMethod("getResourcesForApplication", String.class).
							invoke(packageManager,packageName);
				}catch (Throwable e){
					throw e.getCause();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("Vire","getResourcesForApplication error");
			}

			if(resources!= null){
				icon = resources.getDrawable(widgetInfo.icon);
			}

		}

		Bitmap returnBitmap = drawIconToBitmap(icon, bitmapwidth, bitmapheight, metrics[3], metrics[4], metrics[5], metrics[6]); 
		
        return returnBitmap;
    }

    /**
     * Draws the widget's preview drawable if it has one; otherwise draws a grid of cells sized to
     * the widget, with its icon in the first cell and grey placeholders in the rest.
     */
    public Bitmap renderWidgetPreviewToBitmap(int[] metrics, String packageName, String className) throws Throwable {
		Drawable triedPreview = null; 
		AppWidgetProviderInfo widgetInfo = VireApplicationManager.getWidgetInfo(new ComponentName(packageName, className));
		
        if (widgetInfo != null) {
			triedPreview = VireApplicationManager.getWidgetDrawable(VireGLEngine.getActivity(), widgetInfo);		
        }
						
		int width = metrics[1];
		int height = metrics[2];		
		
		if(triedPreview != null){
			// Fits the preview's aspect ratio (height/width) into the box, then caps it at the
			// intrinsic size. Example: a 400x200 preview in a 300x300 box gives ratio 0.5 and
			// 300x150; a 200x100 preview would first get 300x150, which is larger than 200x100, so
			// it is drawn at 200x100.
			float bitmapRatio = (float)Math.max(triedPreview.getIntrinsicHeight(),1) / (float)Math.max(triedPreview.getIntrinsicWidth(),1);
			
			if(bitmapRatio< 1.0f){
				height = (int) (height*bitmapRatio);
			}else{
				width = (int) (width/bitmapRatio);
			}
			if(width > triedPreview.getIntrinsicWidth() || height > triedPreview.getIntrinsicHeight()){
				height = Math.max(triedPreview.getIntrinsicHeight(),1);
				width = Math.max(triedPreview.getIntrinsicWidth(),1);
			}
			Bitmap returnBitmap = drawDrawableToBitmap(triedPreview, width, height);

			if(returnBitmap == null){
				Log.w("Vire", "WidgetPreview, No BMP");
			}
			return returnBitmap;
		}
		
		Resources theseResources = null;
		Bitmap returnBitmap = null;

		try {
			try {
				theseResources = (Resources) Class.
						forName(decodeString(-encodedStrings[109],encodedStrings[16],encodedStrings[13])).
						getMethod("getResourcesForApplication", String.class).
						invoke(packageManager,packageName);
			}catch (Throwable e){
				throw e.getCause();
			}
		} catch (PackageManager.NameNotFoundException e) {
            Log.w("Vire","getResourcesForApplication error");
		}

		// triedPreview is set only when widgetInfo is non-null, so the block below can use
		// widgetInfo without a check.
		if(theseResources!= null && widgetInfo != null){
			triedPreview = theseResources.getDrawable(widgetInfo.icon);
		}
        
		if(triedPreview!= null){
			int[] spaceSize = VireNativeWidgets.getElementCells(VireNativeWidgets.getAppWidgetPixelSize(widgetInfo));

			// width and height still hold metrics[1] and metrics[2] here, because the preview
			// branch returns before this point.
			int cellHorizontal = (int) ( (float)width / (float)spaceSize[0]);
			int cellVertical = (int) ( (float)height / (float)spaceSize[1]);
				            			
			int iconArea = (triedPreview.getIntrinsicWidth()*triedPreview.getIntrinsicHeight());
			int cellArea = (cellHorizontal*cellVertical);
			int sourceWidth, sourceHeight;
			// Uses the icon's own size when it fits within one cell, otherwise the cell size.
			if(iconArea<cellArea){
				sourceWidth = triedPreview.getIntrinsicWidth();
				sourceHeight = triedPreview.getIntrinsicHeight();
			}else{
				sourceWidth = cellHorizontal;
				sourceHeight = cellVertical;
			}
			
			int gridSize = Math.max(sourceWidth, sourceHeight);
			// The margin is a tenth of the cell side, at least 2 px. Example: a 2x1 widget in a
			// 300x150 box gives 150x150 cells; a 96x96 icon fits, so gridSize is 96, grids 9 and
			// the inner square 78, giving a 192x96 bitmap.
			int grids = Math.max(gridSize / 10, 2);
			int spaceSizeW = gridSize - (grids*2);
			int spaceSizeH = gridSize - (grids*2);
			
			returnBitmap = Bitmap.createBitmap((spaceSizeW+(grids*2))*spaceSize[0], (spaceSizeH+(grids*2))*spaceSize[1], Bitmap.Config.ARGB_8888);
	        
			if(returnBitmap!= null){
	
				Canvas c = new Canvas(returnBitmap);
				returnBitmap.eraseColor(Color.TRANSPARENT);


				Paint gridPainter = new Paint();	        
		        gridPainter.setColor(Color.GRAY);
			
		        // the first cell shows the widget icon, the other cells are grey placeholders
		        for(int y=0;y<spaceSize[1];y++){
		        	for(int x=0;x<spaceSize[0];x++){
		        		if(y==0 && x == 0){
		        			triedPreview.setBounds(grids,grids,grids+spaceSizeW,grids+spaceSizeH);
		        			triedPreview.draw(c);
		        		}else{
		        			// Each cell is 2*grids + the inner size wide; with the numbers above,
		        			// cell x=1 spans 105 to 183.
		        			int leftOp = grids+((grids<<1) +spaceSizeW) * x;
		        			int topOp = grids+((grids<<1) +spaceSizeH) * y;
		        			int rightOp = (leftOp+spaceSizeW);
		        			int bottomOp = topOp+spaceSizeH;
		        			
		        			c.drawRect(leftOp, topOp, rightOp, bottomOp, gridPainter);
		        		}
		        		        		
		        	}
		        }
			}
		}

		return returnBitmap;    	
    }

    @SuppressWarnings("deprecation")
	public Bitmap renderToTexture(String text, int[] styles, int[] metrics, float spacingMult, float spacingExtra, String fontName) throws Throwable {
    	int fontStyle = 0;
    	if(styles.length > 0)fontStyle = styles[0];

    	if(fontName.length() > 0){
    		// Reloads the font only when the name differs from the cached one; a failed load
    		// clears fontPath and falls back to Typeface.DEFAULT.
    		if(!fontPath.equals(fontName)){
    			typeface = VireAssetFiles.loadTTFfromAssets(fontName);
    			if(typeface!= null){
    				fontPath = fontName;
    			}else{
    				fontPath = "";
    			}

    		}

    		if(typeface!= null){
    			textView.setTypeface(typeface, fontStyle);
    		}else{
        		textView.setTypeface(Typeface.DEFAULT, fontStyle);	
    		}
    	}else{
    		textView.setTypeface(Typeface.DEFAULT, fontStyle);	
    	}    	
 
    	viewWidth = metrics[0];				
    	viewHeight = metrics[1];				
    	fontHeight = metrics[2]; 				
    	textColor = metrics[3]; 				
    	backgroundColor = metrics[4]; 				
    	maxLines = metrics[5]; 			
    	gravity = metrics[6]; 			
    	padding = metrics[7]; 			
    	// Example: 250 gives a 0.25 scale on the inserted spaces.
    	letterSpacing = metrics[8]/1000.0f; 			
    	ellipsizing = (metrics[9] == 1); 

    	lineSpacingMultiplier = spacingMult;
    	lineSpacingExtra = spacingExtra;
		
    	Bitmap retBitmap = null;

    	if(container != null){
    		boolean hasView = false;
    		if(textView!= null){
    			hasView = true;

				// Padding is applied through the layout bounds in renderTextToBitmap, not through
				// view padding.
				textView.setPadding(0, 0, 0, 0);
				textView.setWidth(viewWidth);
				textView.setTextColor(textColor);
				textView.setBackgroundColor(backgroundColor);
        		textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

				// measure with a reference size, then scale so one line matches fontHeight
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f);
				// Measures the line height at a 36 px reference size, then scales the size so one
				// line is fontHeight tall. Example: a line height of 42 at 36 px with fontHeight
				// 21 gives a factor of 0.5 and an 18 px text size.
				float sizeFactor = (float) fontHeight / textView.getLineHeight();
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f * sizeFactor);

				if(maxLines == 0){
					// Ceiling of the plain text width over the content width, ignoring letter
					// spacing. Example: 450 px of text with width 210 and padding 5 gives (450 +
					// 199) / 200 = 3 lines; empty text gives 0, which disables truncation.
					maxLines = (int) ((textView.getPaint().measureText(text) + (viewWidth-padding*2)-1)  / (viewWidth-padding*2));
				}
				textView.setLines(maxLines);
				textView.setMaxLines(maxLines);
				textView.setLetterSpacing(letterSpacing);

				textView.setEllipsizing(ellipsizing);
				// Triggers onTextChanged, which marks the view for rebuilding before the draw in
				// renderTextToBitmap.
				textView.setText(text);
    		}else{
    			Log.e("Vire MESSAGING", "text view couldn't be loaded!");
    		}
    		
    		if (hasView){
    			retBitmap = renderTextToBitmap();
    		}else{
    			Log.e("Vire", "textview setup failed");
    		}
    	}else{
    		Log.e("Vire"," relative layout initialization failed!")  ;
    	}
    	
		return retBitmap;
    }
    
    
    private Bitmap renderTextToBitmap(){
	
		Bitmap returnBitmap = null;
		
		try{
			// ALPHA_8 keeps only per-pixel alpha, so the text and background colors contribute
			// only their coverage and alpha.
			returnBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ALPHA_8);
		}catch (Exception e){
			Log.e("Vire", "error create bitmap "+viewWidth +" x "+viewHeight);
		}
		

		if(returnBitmap != null){
			Canvas c = new Canvas(returnBitmap);
			
			if(maxLines > 0){
				
	            int lineHeight = textView.getLineHeight();
	            
	            // Example: height 100 with 2 lines of 30 px leaves 40 px; centered text is laid
	            // out from 20 to 89, since drawHeight adds 0.15 of a line to the 60 px.
	            int spareTextheight = viewHeight - (maxLines*lineHeight); 
	            
	            int drawHeight = (int)((maxLines + 0.15f) * lineHeight);

	            // the lower two bits hold the vertical alignment, the next two the horizontal one
	            if ( (gravity&0x3)== VIRE_ALIGN_V_CENTER) {
					textView.layout(padding, spareTextheight/2, viewWidth-padding, spareTextheight/2 + drawHeight);		
				} else if((gravity&0x3)== VIRE_ALIGN_V_BOTTOM){
					textView.layout(padding, spareTextheight, viewWidth-padding, spareTextheight + drawHeight);
				} else{
					textView.layout(padding, 0, viewWidth-padding, drawHeight);
				}
								
				if ((gravity&0xc)== VIRE_ALIGN_H_LEFT ) {					
					// The 2 px left inset matches the extra 2 px that textWidthInTexture adds for
					// left alignment.
					textView.setPadding(2, 0, 0, 0);
					textView.setGravity(Gravity.LEFT | Gravity.TOP);
				}else if((gravity&0xc)== VIRE_ALIGN_H_RIGHT){
					textView.setGravity(Gravity.RIGHT | Gravity.TOP);
				}else{
					textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				}

			}else{				
				// Without a positive line limit, the view fills the whole height and the alignment
				// bits are not applied.
				textView.layout(padding, 0, viewWidth-padding, viewHeight);
			}
			
			container.setBackgroundColor(backgroundColor);			
			
			// Drawing the container draws the text view at the bounds set above, over the
			// container's background.
			container.draw(c);
		}else{
			Log.e("Vire", " no bitmap !! ");
		}

		return returnBitmap;
    }

	private static Bitmap drawIconWithBounds(Drawable icon, int bitmapwidth, int bitmapheight, int left, int top, int right, int bottom) {
		
		Bitmap returnBitmap = null;
		try{
			// A zero or negative size makes createBitmap throw; that is logged and null is
			// returned.
			returnBitmap = Bitmap.createBitmap(bitmapwidth, bitmapheight, Bitmap.Config.ARGB_8888);
		}catch (Exception e){
			Log.e("Vire", "error create bitmap "+bitmapwidth +" x "+bitmapheight);
		}

		
		if(returnBitmap != null){
			Canvas c = new Canvas(returnBitmap);
			
	        icon.setBounds(left, top, right, bottom);
	        icon.draw(c);
		}else{
			Log.e("Vire", " no bitmap or view !! ");
		}
		return returnBitmap;
    }

	/**
	 * Uses the same setup as renderToTexture but sets no text and returns a pixel width.
	 * metrics[0] is not read, so viewWidth keeps its value from the last renderToTexture call.
	 */
	public int textWidthInTexture(String text, int[] styles, int[] metrics, float spacingMult, float spacingExtra, String fontName) throws Throwable {

    	if(textView== null){
    		Log.e("Vire", "Text view was null in textWidthInTexture!");
    		return 0;
    	}

    	
    	int fontStyle = 0;
    	if(styles.length > 0)fontStyle = styles[0];

    	if(fontName.length() > 0){
    		if(!fontPath.equals(fontName)){
    			typeface = VireAssetFiles.loadTTFfromAssets(fontName);
    			if(typeface!= null){
    				fontPath = fontName;
    			}else{
    				fontPath = "";
    			}

    		}

    		if(typeface!= null){
    			textView.setTypeface(typeface, fontStyle);
    		}else{
        		textView.setTypeface(Typeface.DEFAULT, fontStyle);	
    		}
    	}else{
    		textView.setTypeface(Typeface.DEFAULT, fontStyle);	
    	}    	
 
    	viewHeight = metrics[1];		
    	fontHeight = metrics[2]; 				
    	textColor = metrics[3]; 				
    	backgroundColor = metrics[4]; 				
    	
    	maxLines = metrics[5]; 		
    	
    	gravity = metrics[6]; 			
    	padding = metrics[7]; 			
    	letterSpacing = metrics[8]/1000.0f;
    	ellipsizing = (metrics[9] == 1);
    	
    	lineSpacingMultiplier = spacingMult;
    	lineSpacingExtra = spacingExtra;

    	if(container != null){
    			textView.setWidth(viewWidth);
    			textView.setTextColor(textColor);
    			textView.setBackgroundColor(backgroundColor);
    			textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    			
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f);
    			float sizeFactor = (float) fontHeight / textView.getLineHeight();
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f * sizeFactor);

        		textView.setLetterSpacing(letterSpacing);
        		textView.setEllipsizing(ellipsizing);

				// Adds a fixed 4 px plus padding on both sides to the single-line width. Example:
				// padding 5 and 100 px of text give 114, or 116 when left-aligned.
				int retWidth = 4+padding*2+(int) textView.measureText(text);
				if ((gravity&0xc)== VIRE_ALIGN_H_LEFT) retWidth+=2;
				return retWidth;
    	}else{
    		Log.e("Vire"," relative layout initialization failed!")  ;
    	}

		return 0;
    }

	/**
	 * Builds a string of 34 - keysLenPos bytes: the first is 103 - initialPos, and each next one
	 * adds the table byte minus 2, reading from index keysPos*2 + 4. The String(byte[], int)
	 * constructor maps each byte to a char whose high byte is 0.
	 */
	private static String decodeString(final int initialPos, final int keysPos, final int keysLenPos) {
		byte[] keys = encodedStrings;
		
		int keysLen = keysLenPos;
		
		int valuesPos = 0;
		int keyPos = 103-initialPos;
		int keyValPos = keysPos*2+4;    	
		int valuesLen = 34 - keysLen;

		byte[] retVal = new byte[valuesLen];
		valuesLen--;

		if (keys == null) {
			keyPos = keyValPos + keyPos - 2;
			keyValPos = keyValPos + 1;
		}
		while (true) {
			retVal[valuesPos] = (byte) keyPos;
			if (valuesPos == valuesLen) {
				return new String(retVal, 0);
			}
			valuesPos = valuesPos + 1;
			keyPos = keyPos + keys[keyValPos] - 2;
			keyValPos = keyValPos + 1;
		}
	}
	
	/**
	 * Shared by decodeString and by its callers, which pass entries of this table as arguments.
	 */
	private static final byte[] encodedStrings = {
	    62, 81, 83, -60, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23,
	    46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4,
	    10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 8, -9, 8, 14, 0, 17, -34, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11,
	    8, 0, 15, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 21, 49, 2, -2, -1, -4, 0,
	    21, -9, 8, 1, -35, 39, -6, 11
	};
}
