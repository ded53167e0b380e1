/*
 * Translates between engine settings kept in SharedPreferences and named presets exchanged as JSON
 * events. An incoming "vire.apply_preferences_preset" event carries an array of key/value entries.
 * applyPresetSettings writes them under prefixed keys, passes non-OS keys to the activity's engine
 * configuration and commits them in one batch. When an OS-specific key was touched, it then
 * notifies native code and switches the wallpaper. saveCurrentSettingsAsPreset does the reverse:
 * it strips the prefixes and sends the result as a save event, while deletePreset sends only the
 * name.
 */
package com.gartalin.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.gartalin.engine.R;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireServiceComponent;

import java.util.Map;

import app.ui.StringLookupToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirePreferencesPresetListener implements VireEventListener ,VireServiceComponent {
    
	/**
	 * Settings flagged restart are stored under the restart prefix and the rest under the config
	 * prefix; OS-specific keys keep their own prefix unchanged.
	 */
	private final String restartKeyPrefix="__engine_config_restart__";
	private final String configKeyPrefix="__engine_config__";
	private final String osKeyPrefix="__os_specific__";
	private VireGLEngine engine=null;
	@Override
	public void init(VireGLEngine engine) {
		this.engine=engine;
		engine.addListenerForRenderer("vire.apply_preferences_preset",this);
	}

	@Override
	public void deinit() {
		engine.removeListenerForRenderer("vire.apply_preferences_preset",this);
		this.engine=null;
	}

	@Override
	public void pause() {
		// Nothing
	}

	@Override
	public void resume() {
		// Nothing
	}

	@Override
	public void onListening(String eventName) {
		
	}

	@Override
	public void onIgnore(String eventName) {
		
	}

	@Override
	public void onEvent(String eventName, VireEvent ev) {
		String data=new String(ev.data);
		JSONObject json;
		try {
			json=new JSONObject(data);
		} catch (JSONException e) {
			return ;
		}
		JSONArray presetData;
		try {
			presetData=json.getJSONArray("preset");		
		} catch(JSONException e) {
			return;
		}
		applyPresetSettings(presetData);
	}
	
	public void saveCurrentSettingsAsPreset(String name) {
		if(name.equals("")) { // Bogus
			return;
		}

		try {
			VireActivity vireActivity=VireGLEngine.getActivity();
			// The toast is shown on the UI thread; the catch covers the case where there is no
			// current activity, so saving still goes ahead without it.
			vireActivity.runOnUiThread(new StringLookupToast(this,vireActivity, R.string.saving_preset));
		} catch(NullPointerException e) {}
		JSONObject eventData=new JSONObject();
		JSONObject presetDict=new JSONObject();
		SharedPreferences prefs=engine.getPreferences();
		Map<String,?> allKeys = prefs.getAll();
		for(String key : allKeys.keySet()) {
			Object value=allKeys.get(key);
			String cleanKey=key.replace(restartKeyPrefix,"");
			cleanKey=cleanKey.replace(configKeyPrefix,"");
			// Example: "__engine_config__speed" becomes "speed" and is kept, "theme" is unchanged
			// and skipped as not engine related, and a key containing the OS prefix is kept with
			// that prefix still in it.
			if(!cleanKey.contains(osKeyPrefix)) {
				if(cleanKey.equals(key)) {
					// Key was not engine related
					continue;
				}
				if(cleanKey.equals("wallpaper")) {
					continue;
				}
			}
			try {
				if((value instanceof String) || (value instanceof Integer) ||
				   (value instanceof Boolean) || (value instanceof Float)) {
					presetDict.put(cleanKey,value);
				}
				else if(value instanceof Long ) { // Stored as an int
					Long longValue = (Long) value;
					presetDict.put(cleanKey,longValue.intValue());
				}
				else {
					Log.e("Vire",String.format("Unhandled type for key %s: %s",cleanKey,value.getClass().getName()));
				}
			} catch(JSONException e) {};
		}
		try {
			eventData.put("name",name);
			eventData.put("preset",presetDict);
		} catch(Exception e) {};
		VireEventSystem.sendEvent("vire.save_preferences_preset",VireEvent.JSON_EVENT,eventData.toString());
	}
	
	public void deletePreset(String name) {
		try {
			VireActivity vireActivity=VireGLEngine.getActivity();
			vireActivity.runOnUiThread(new StringLookupToast(this,vireActivity, R.string.deleting_preset));
		} catch(NullPointerException e) {}
		JSONObject eventData=new JSONObject();
		try {
			eventData.put("name",name);
		} catch(Exception e) {};
		VireEventSystem.sendEvent("vire.delete_preferences_preset",VireEvent.JSON_EVENT,eventData.toString());
	}
	
	public void applyPresetSettings(JSONArray presetArray) {
		try {
			VireActivity vireActivity=VireGLEngine.getActivity();
			vireActivity.runOnUiThread(new StringLookupToast(this,vireActivity, R.string.applying_preset));
		} catch(NullPointerException e) {}
		JSONObject jsonObject;
		SharedPreferences.Editor prefsEditor=engine.getPreferences().edit();
		VireActivity vireActivity=VireGLEngine.getActivity();
		// Returns before any write when there is no activity or no wallpaper instance, so the
		// editor is discarded and no entry of the preset is applied.
		if(vireActivity==null) {
			return;
		}
		VireWallpaper vireWallpaper=vireActivity.getWallpaperInstance();
		if(vireWallpaper==null) {
			return;
		}
		boolean conflictWithOS=false;
		int i;
		// Entries that are not objects or that lack key or value are skipped, and restart is
		// optional with false as its default. Example: {"key":"speed","value":3,"restart":true} is
		// stored with putInt under "__engine_config_restart__speed".
		for(i=0;i<presetArray.length();i++) {
			try {
				jsonObject=presetArray.getJSONObject(i);
			} catch(Exception e) {
				continue;
			}
			
			String key=null;
			Object value=null;
			boolean restart=false;
			try {
				key=jsonObject.getString("key");
				value=jsonObject.get("value");
			} catch(Exception e) {
				continue;
			}
			String strValue=null;
			try {
				strValue=jsonObject.getString("value");
			} catch(Exception e) {
				continue;
			}
			try {
				restart=jsonObject.getBoolean("restart");
			}
			catch(Exception e) {};
			
			String actualKey;
			
			if(key.contains(osKeyPrefix)) {
				actualKey=key;
			}
			else if(restart) {
				actualKey=restartKeyPrefix+key;
			}
			else {
				actualKey=configKeyPrefix+key;
			}
			// The wallpaper entry bypasses the typed writes. Its string value is stored as the OS
			// wallpaper key, next to the config resolved from it, and it counts as an OS change.
			if(key.equals("wallpaper")) {
				// Wallpaper needs special care of
				String wallpaperKey=vireWallpaper.getWallpaperConfig(strValue);
				prefsEditor.putString(osKeyPrefix+"wallpaper_key",strValue);
				vireWallpaper.setVireWallpaper(prefsEditor,true);
				prefsEditor.putString(osKeyPrefix+"wallpaper_config",wallpaperKey);
				vireWallpaper.storeCurrentWallpaperInfo();
				conflictWithOS=true;
			}
			else {
				try {
					if(value instanceof String) {
						prefsEditor.putString(actualKey,(String)value);
					}
					else if(value instanceof Integer) {
						prefsEditor.putInt(actualKey,(Integer)value);
					}
					else if(value instanceof Long) {
						prefsEditor.putInt(actualKey,((Long)value).intValue());
					}
					else if(value instanceof Boolean) {
						prefsEditor.putBoolean(actualKey,(Boolean)value);
					}
					else if((value instanceof Float) || (value instanceof Double)) {
						prefsEditor.putFloat(actualKey,((Number)value).floatValue());
					} 
					else {
						Log.e("Vire",String.format("Unhandled type for key %s: %s",actualKey,value.getClass().getName()));
					}
				} catch(Exception e) {
					Log.e("Vire",String.format("Invalid preset format for key %s: %s",actualKey,value.getClass().getName()));
				}	
			}
			// Every non-OS key, "wallpaper" included, is also pushed to the running engine in its
			// string form.
			if(!key.contains(osKeyPrefix)) {
				// Update within the engine configuration
				vireActivity.setEngineConfiguration(key, strValue);
			}
			else {
				conflictWithOS=true;
				if(key.equals("__os_specific__wallpaper_config_enabled")) {
					// update wallpaper/live wallpaper status
					if(value instanceof Boolean) {
						vireWallpaper.setVireWallpaper(prefsEditor,(Boolean)value);
					}
				}
			}
		}
		// There is one commit for the whole preset, and it must come before the read below so that
		// the enabled flag reflects values written by this preset.
		prefsEditor.commit();
		if(conflictWithOS) { 
			// Tell the native side that the wallpaper settings changed
			VireJNI.wallPaperUpdated();
		}
		// Switch the use of the Vire wallpaper according to the stored setting
		if((vireActivity!=null) && (conflictWithOS)) {
			// Defaults to false, so a missing flag turns the Vire wallpaper off.
			if(engine.getPreferences().getBoolean("__os_specific__wallpaper_config_enabled", false)) {
				vireActivity.setUseOfVireWallpaper(true);
			} else {
				vireActivity.setUseOfVireWallpaper(false);
			}
		}
	}
}
