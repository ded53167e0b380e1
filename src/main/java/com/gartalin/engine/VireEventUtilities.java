/*
 * Builds small JSON payloads and sends them through VireEventSystem on fixed subjects. The preset
 * and image-loaded senders use sendJSONEvent with the JSON_EVENT id, and drop the event if
 * building the object throws. The key, message and system senders use their own event ids; on a
 * JSONException they print it and still send whatever was built. Every send here is synchronous.
 */
package com.gartalin.engine;

import com.gartalin.service.VirePictureLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VireEventUtilities {
	public static void sendPresetSelectEvent(String id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
		} catch (JSONException e) {
			return;
		}
		
		VireEventSystem.sendJSONEvent("vire.select_preferences_preset", obj);
	}
	
	public static void sendImageLoadedEvent(String id, String uri, boolean success) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("uri", uri);
			obj.put("success", success);
		} catch (JSONException e) {
			return;
		}
		
		VireEventSystem.sendJSONEvent("vire.texture_load", obj);
	}
	
	public static void sendImageLoadedEvent(VirePictureLoader.queue_item item, boolean success) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", item.id);
			obj.put("uri", item.uri);
			obj.put("success", success);
			obj.put("width", item.width);
			obj.put("height", item.height);
			
			JSONArray palette = new JSONArray();
			if (item.generated_palette != null) {
				// A null palette or population list is sent as an empty array; the key is never
				// left out.
				for (Integer i : item.generated_palette) {
					palette.put(i.intValue());
				}
			}
			obj.put("palette", palette);
			
			JSONArray populations = new JSONArray();
			if (item.palette_populations != null) {
				for (Integer i : item.palette_populations) {
					populations.put(i.intValue());
				}
			}
			obj.put("populations", populations);
			
			obj.put("date_taken", item.date_taken);
			obj.put("orientation", item.orientation);
			obj.put("latitude", item.latitude);
			obj.put("longitude", item.longitude);
			obj.put("original_width", item.orig_width);
			obj.put("original_height", item.orig_height);
		} catch (JSONException e) {
			return;
		}
		
		VireEventSystem.sendJSONEvent("vire.texture_load", obj);
	}
	
	public static void sendKeyEvent(int action, int code) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", action);
			obj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent with KEY_EVENT as its id rather than JSON_EVENT, even though the payload is JSON
		// text.
		VireEventSystem.sendEvent("core.key", VireEvent.KEY_EVENT, obj.toString() );
	}

	public static void updateMissedData(int type, int value) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("count", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VireEventSystem.sendEvent("core.message", VireEvent.MESSAGE_EVENT, obj.toString() );
	}
	
	public static void systemStateChange(String type, boolean on, int mode) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("enabled", on);
			obj.put("state", mode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VireEventSystem.sendEvent("core.system", VireEvent.SYSTEM_EVENT, obj.toString() );
	}
}
