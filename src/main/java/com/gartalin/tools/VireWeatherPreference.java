/*
 * A preference row for choosing the weather location in one of three modes. Mode 0 uses GPS. Mode
 * 1 prompts for a place name and hands it to a listener class. Mode 2 applies a stored city and
 * shows a delete icon. Modes 0 and 2 set the location on the shared VireWeather object, start it
 * and call preferences.finish(). fetchCities shows an indeterminate, non-cancelable progress
 * dialog and starts a LocationCompletionThread with it. Strings and resources are fetched by
 * reflection through a class whose name buildClassName assembles from encodedName.
 */
package com.gartalin.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.engine.R;
import com.gartalin.engine.VirePreferences;
import com.gartalin.service.VireWeather;

import java.lang.reflect.Method;

import app.ui.DeleteLocationClickListener;
import app.ui.LocationCompletionThread;
import app.ui.LocationInputClickListener;
import app.ui.WeatherPreferenceDialogListener;

public class VireWeatherPreference extends Preference implements Preference.OnPreferenceClickListener
  {
  	private VirePreferences preferences;
    private int mode;
  	
    private String cityName;
    private String cityId;
    private VireWeather weather;
    private int titleColor;
    private boolean perInstance;

    private View boundView;
  	
    /**
     * Read by buildClassName and by callers that derive its arguments from entry 5.
     */
    private static final byte[] encodedName = {100, 63, 72, -77, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    public static void fetchCities(VireWeatherPreference mainPref, String loc)
      {
      	Context ctx = mainPref.getContext();
        CharSequence msg;
        try
          {
            // Arguments are evaluated left to right, so with rootIndex r the call receives (r, r +
            // 1, r + 1).
            int rootIndex = encodedName[5] + 1;
        	String className = buildClassName(rootIndex, ++rootIndex, rootIndex);
        	Method method = Class.forName(className).getMethod("getString", int.class);
        	msg = (CharSequence)method.invoke(ctx, R.string.fetch_cities);
          }
          catch(Throwable exc)
          {
          	throw sneakyThrow(exc.getCause());
          }
        // The dialog cannot be cancelled by the user and is handed to the thread together with the
        // search text.
        ProgressDialog progressDialog = ProgressDialog.show(mainPref.getContext(), null, msg, true, false);
		//Starting thread fetching cities
		LocationCompletionThread thread = new LocationCompletionThread(mainPref, loc, progressDialog);
		thread.start();
      }
    
  	/**
  	 * type selects the click mode (0, 1 or 2), clr colours the title, and instanced is passed to
  	 * VireWeather.setLocation as its third argument.
  	 */
  	public VireWeatherPreference(Context ctx, String name, String id, int type, VirePreferences prefs, int clr, boolean instanced)
      {
        super(ctx);
        
        cityName = name;
        cityId = id;
        mode = type;
        preferences = prefs;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
        weather = VireWeather.getWeatherObject();
        titleColor = clr;
        perInstance = instanced;
      }

    @Override
    protected void onBindView (View view)
    {
   	  if (view == null)
   		  return;
      super.onBindView(view);
      boundView = view;
  	  // The title is recoloured on every bind, in all modes.
  	  TextView title = (TextView)boundView.findViewById(android.R.id.title);
  	  title.setTextColor(titleColor);
  	  if (boundView != null && mode == 2)
  	    {
  		  LinearLayout widgetFrame = (LinearLayout)boundView.findViewById(android.R.id.widget_frame);
		  if (widgetFrame == null)
			return;
		  ImageView imageView = new ImageView(getContext());
	      // Existing children are removed first, so repeated binds of a reused view leave a single
	      // delete icon.
	      int nCount = widgetFrame.getChildCount();
	      if (nCount > 0)
	    	widgetFrame.removeViews(0, nCount);
	      widgetFrame.addView(imageView);
			Resources res;
			try
			{
				int rootIndex = encodedName[5] + 1;
		        String className = buildClassName(rootIndex, ++rootIndex, rootIndex);
				Method method = Class.forName(className).getMethod("getResources");
				// Resources are fetched through a reflected getResources() on the context, only to
				// obtain a transparent background colour.
				res = (Resources)method.invoke(getContext());
			}
			catch (Throwable exc)
			{
				throw sneakyThrow(exc.getCause());
			}
		    imageView.setBackgroundColor(res.getColor(android.R.color.transparent));
	      	// Tapping the icon goes to DeleteLocationClickListener with this preference.
	      	imageView.setOnClickListener(new DeleteLocationClickListener(this));
	      	imageView.setImageResource(android.R.drawable.ic_menu_delete);
	      	// Clearing the minimum width lets the frame shrink to the icon.
	      	widgetFrame.setMinimumWidth(0);
	      	//There is no horizontal padding in intrinsic template..
	      	widgetFrame.setPadding(widgetFrame.getPaddingLeft(), widgetFrame.getPaddingTop(),
	      			24, widgetFrame.getPaddingBottom());
	      widgetFrame.setVisibility(View.VISIBLE);
  	    }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
      {
    	// Mode 0 passes "GPS" and "0" as name and id. preferences.finish() is called right after
    	// the weather run starts.
    	if(mode == 0) //Auto by GPS
          {
            weather.setLocation("GPS", "0", perInstance);
            weather.run_weather();
            preferences.finish();
          }
        else if(mode == 1) //Manual input
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            CharSequence msg;
            try
              {
    	        int rootIndex = encodedName[5] + 1;
    	        String className = buildClassName(rootIndex, ++rootIndex, rootIndex);
            	Method method = Class.forName(className).getMethod("getString", int.class);
            	msg = (CharSequence)method.invoke(getContext(), R.string.new_location_name);
              }
              catch(Throwable exc)
              {
              	throw sneakyThrow(exc.getCause());
              }
            builder.setMessage(msg);
            // The EditText is given to the positive-button listener, which receives this
            // preference and the field.
            EditText editText = new EditText(getContext());
            editText.requestFocus();
            builder.setView(editText);
            builder.setPositiveButton(R.string.search, new LocationInputClickListener(this, editText));
            
            builder.setNegativeButton(android.R.string.cancel, new WeatherPreferenceDialogListener(this));
            
            builder.show();
          }
        else if(mode == 2) //Specified location
          {
        	weather.setLocation(cityName, cityId, perInstance);
            weather.run_weather();
            preferences.finish();
          }
    	// Reports the click handled for every mode; other mode values do nothing.
    	return true;
      }
    
    // Decodes a class name from encodedName
    private static String buildClassName(int rootIndex, int digitShift, int initIndex)
    {
    	// Produces digitShift * 3 + 23 bytes. The first is initIndex * 3 + 97, and each next adds
    	// encodedName[j] - 8 for j starting at rootIndex + 5.
    	int index = initIndex * 3 + 97;
    	byte encoded[] = encodedName;
    	int count = digitShift * 3 + 23;
    	int decodeIndex = rootIndex + 4;
    	int symbolIndex = 0;
    		byte symbolsHolder[] = new byte[count];
    	int lastIndex = count - 1;
       	boolean isNullHolder = encoded == null;
    	if (isNullHolder)
    		index = decodeIndex + lastIndex - 8;
    	while (true)
      	  {
      		symbolsHolder[symbolIndex] = (byte)index;
      		if (symbolIndex == lastIndex)
      			break;
      		symbolIndex++;
      		index += encoded[++decodeIndex] - 8;
      	  }
      	return new String(symbolsHolder, 0);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	throw (T) thrown;
    }

	/**
	 * Static accessors that read fields of the given instance; a null argument throws
	 * NullPointerException.
	 */
	public static VireWeather getWeather(VireWeatherPreference mainObj)
      {
		return mainObj.weather;
      }

	public static VirePreferences getPreferences(VireWeatherPreference mainObj)
      {
		return mainObj.preferences;
      }

	public static boolean getPerInstance(VireWeatherPreference mainObj)
      {
		return mainObj.perInstance;
      }

	public static String getCityName(VireWeatherPreference mainObj)
      {
		return mainObj.cityName;
      }

	public static String getCityId(VireWeatherPreference mainObj)
      {
		return mainObj.cityId;
      }
  }
