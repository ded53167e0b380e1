/*
 * Manages user and preset launcher profiles, and encrypted backup and restore of the app's saved
 * state and preferences. Profiles are kept in the engine's SharedPreferences as "nick@theme"
 * strings: a JSON array of all profiles, a single current profile, and a JSON array of preset
 * profiles already set up. Renderer events on "vire.profile" and the public methods edit these
 * entries and answer with events such as "vire.apply_profile" or "vire.create_user_theme". A
 * backup zips the app_saved_state and shared_prefs folders through an AES cipher into a .vbf file.
 * A restore picks a file, confirms it in a dialog, checks it in the cache directory, unpacks it
 * over the data folder, reloads the preferences and reapplies the current profile.
 */
package com.gartalin.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import app.ui.EmptyClickListener;
import app.ui.OpenFileClickListener;
import app.ui.StringToastTask;

import com.kaloer.filepicker.FilePickerActivity;
import com.gartalin.engine.R;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireRenderer;
import com.gartalin.engine.VireServiceComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VirePreferencesProfileListener implements VireEventListener, VireServiceComponent {
	/**
	 * Key prefixes used by setSettings: keys that contain the os-specific prefix are stored as
	 * given, and other keys get the restart or engine-config prefix when includeKeyPrefix is set.
	 */
	private final String osSpecificPrefix = "__os_specific__";
	private final String restartConfigPrefix = "__engine_config_restart__";
	private final String engineConfigPrefix = "__engine_config__";

	/**
	 * Preference keys: the profile-names key holds a JSON array string of "nick@theme" entries,
	 * the current-profile key holds one such entry, and the preset key holds a JSON array of
	 * preset entries passed to initializeProfile.
	 */
	private final String profileNamesKey = "PROFILE_NAMES";
	private final String profileCurrentKey = "PROFILE_CURRENT";
	private final String presetProfilesKey = "PRESET_PROFILES";
	/**
	 * Set by setTheme only when it migrates a current profile name that has no '@'; otherwise it
	 * stays empty.
	 */
	private String oldProfile ="";
	/**
	 * Profile count last reported by the renderer through "set_profile_count"; deleteProfile
	 * refuses to delete while it is 1, and it is 0 until the first report.
	 */
	private int profileCount = 0;
	/**
	 * Preset profiles registered through setPresetProfile that are not yet in the stored preset
	 * array; initializeProfile removes an entry once it is stored.
	 */
	private ArrayList<String> presetProfileList = null;
	private final String logTag = "VirePreferencesProfileListener";
	
	@Override
    public void init(VireGLEngine engine) {
    	this.engine = engine;
		// From here on this object receives renderer events sent on "vire.profile" through
		// onEvent.
		engine.addListenerForRenderer("vire.profile", this);
		presetProfileList = new ArrayList<String>();
		// The list must exist before this call, because setTheme may reach initializeProfile,
		// which removes from presetProfileList.
		setTheme();
	}

    @Override
    public void deinit() {
        // After deinit the engine reference is null, so any later call that reads preferences
        // through engine throws a NullPointerException.
        engine.removeListenerForRenderer("vire.profile", this);
        engine = null;
    }

	@Override
	public void resume() {
	}
	
	@Override
	public void pause() {
	}

	@Override
	public void onListening(String event) {
	}

	@Override
	public void onIgnore(String event) {
	}

	@Override
	public void onEvent(String event, VireEvent data) {
		
		// The event payload is read as JSON text decoded with the platform default charset; an
		// action not handled below is ignored.
		final String json = new String(data.data);
		JSONObject obj;
		try {
			obj = new JSONObject(json);
			String action = obj.optString("action");
			
			// Switches the current profile to name@theme and restarts the engine so that it starts
			// up with that profile.
			if(action.contentEquals("set_current_profile")) {
				
				String name = obj.getString("name");
				String theme = obj.getString("theme");
				
				try {
					VireActivity act = VireGLEngine.getActivity();
					StringToastTask stt = new StringToastTask(this, act, name,
							R.string.applying_profile, 0);
					act.runOnUiThread(stt);
				} catch (NullPointerException e) {
					e.getMessage();
				}
				
				// For name "Work" and theme "Night" the stored current profile becomes
				// "Work@Night".
				String profileCurrent = name + "@" + theme;
				SharedPreferences prefs = engine.getPreferences();
				prefs.edit().putString(profileCurrentKey, profileCurrent).commit();
				restartEngine();
				
			} else if(action.contentEquals("set_profile_count")) {
				
				// Kept only in memory; deleteProfile uses it to block removing the last profile.
				profileCount = obj.getInt("count");
				
			} else if(action.contentEquals("set_profile")) {
				
				// Here "name" already holds the full "nick@theme" string and must contain '@', so
				// that index 1 of the split exists.
				String nickTheme = obj.getString("name");
				
				// Splitting on '@' turns "Work@Night" into ["Work", "Night"]; the theme part is
				// sent to the native side first.
				String nickThemeArray[] = nickTheme.split("[@]");
				VireJNI.eventConfigurationChange("theme", nickThemeArray[1]);
				// Checks for the exact "nick@theme" entry in the stored profile-names array, not
				// in the preset array.
				boolean isPresetProfile = containsProfile(nickTheme);
				if (isPresetProfile) {
					applyProfileSettings(nickThemeArray[0], nickThemeArray[1],
							false, false);
				} else {
					// A profile not yet in the list is added to it, and the renderer is asked to
					// create its theme from the separate nick and theme values.
					addProfileToSharedPreferences(nickTheme);
					JSONObject datastring = new JSONObject();
					datastring.put("name", nickThemeArray[0]);
					datastring.put("theme", nickThemeArray[1]);
					VireEventSystem.sendEvent("vire.create_user_theme",
							VireEvent.JSON_EVENT, datastring.toString());
				}
				
			}
		} catch (JSONException e) {
			e.getMessage();
		}
	}

	/**
	 * Handles the result of the file picker started by restoreSettings with request code 128; any
	 * other code, and any result other than RESULT_OK, is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case 128:
					// Nothing happens unless the picker returned the chosen path in the
					// "file_path" extra.
					if (data.hasExtra("file_path")) {
						VireActivity act = VireGLEngine.getActivity();
						AlertDialog.Builder dialog = new AlertDialog.Builder(act);
						Context appContext = act.getApplicationContext();
						CharSequence message;
						// The confirmation message is the restore_settings resource, read by
						// calling a method named getString by reflection on the application
						// context.
						try {
							message = (CharSequence) Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
									.getMethod("getString", int.class)
									.invoke(appContext, new Object[] { R.string.restore_settings });
						} catch (Throwable e) {
							// The reflective call wraps errors from the invoked method, so the
							// cause is rethrown to surface the original exception.
							throw e.getCause();
						}
						dialog.setMessage(message);
						// The picker intent goes to the OK handler, which receives the chosen file
						// path; the restore itself starts only from that button.
						dialog.setPositiveButton(android.R.string.ok,
								new OpenFileClickListener(this, data));
						dialog.setNegativeButton(android.R.string.cancel,
								new EmptyClickListener(this));
						dialog.show();
					}
					break;
				default:
					break;
				}
			}
		} catch (Throwable e) {
			// Every throwable, checked ones included, leaves this method unchecked through
			// sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Engine set by init and cleared by deinit; every preference read and write in this class goes
	 * through it.
	 */
	private VireGLEngine engine = null;

	/**
	 * Copies the package's default preferences XML from the data directory into the engine's
	 * preferences, so values restored onto disk become visible through engine.getPreferences().
	 */
	private void loadPrefsFromXml() throws Throwable {

		try{
		// Obtain the base directory for this app
		Context context = engine.getContext();
		Object info;
    	try {
    		info = Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
    				.getMethod(decodeString(144, lookup[51], lookup[128]), new Class[0])
    				.invoke(context, new Object[0]);
    	} catch (Throwable e) {
    		throw e.getCause();
    	}
    	// The data directory path is read from a public "dataDir" field of the object returned by
    	// the reflective call above.
    	String dataDir = (String) Class.forName(decodeString(187, lookup[35], lookup[7]))
    			.getField("dataDir").get(info);
		
		// Retrieve package name, used for prefs file path
    	String packageName;
    	try {
    		packageName = (String) Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
    				.getMethod("getPackageName", new Class[0]).invoke(context, new Object[0]);
    	} catch (Throwable e) {
    		throw e.getCause();
    	}


		// For a package named com.example the file read is
		// <dataDir>/shared_prefs/com.example_preferences.xml.
		File prefsFile = new File(dataDir + "/shared_prefs/" + packageName + "_preferences.xml");

        SharedPreferences.Editor prefsEdit = engine.getPreferences().edit();
	    FileInputStream fis = new FileInputStream(prefsFile);  
	    		    
	    // Initialize the XML document resolver; entity references in the file are not expanded
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // Entity references in the parsed file are not expanded.
        fac.setExpandEntityReferences(false);
        DocumentBuilder builder = fac.newDocumentBuilder();        
	    Document document = builder.parse(fis);
	    fis.close();
	    
	    // Traverse the existing prefrences to load them into the preferences object
        Element rootElement = document.getDocumentElement();
        Node node = rootElement.getFirstChild();
        
		// Only direct children of the root element are visited; string, boolean and int elements
		// are copied, and any other element type is skipped.
		while(node != null) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element nodeElement = (Element)node;
				String nodeType = nodeElement.getNodeName();
				String nodeName = nodeElement.getAttribute("name");
				
				if(nodeType.equals("string")) {
					prefsEdit.putString(nodeName, nodeElement.getTextContent());
				} else if(nodeType.equals("boolean")) {
					// Only the exact attribute text "true" gives true; any other text, or a
					// missing attribute, stores false.
					boolean val = nodeElement.getAttribute("value").equals("true") ? true : false;
					prefsEdit.putBoolean(nodeName, val);
				} else if(nodeType.equals("int")) {
					// A value that does not parse as an int throws out of the loop before commit,
					// so none of the edits gathered so far are written.
					int val = Integer.parseInt(nodeElement.getAttribute("value"));
					prefsEdit.putInt(nodeName, val);
				}
			}
			node = node.getNextSibling();
		}

	    // Nothing reaches the preferences until this commit; a missing file or a parse failure is
	    // swallowed by the catch below and leaves them unchanged.
	    prefsEdit.commit();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Only the direct entries of the directory are deleted; File.delete fails on a subdirectory
	 * that still has contents, and mkdir creates only the last path level.
	 */
	private static void clearOrCreateDir(String dirToClear) {
		// Clear a directory or create it if it doesn't already exist
        File clearDir = new File(dirToClear);
        if(clearDir.exists()) {
            File[] files = clearDir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory, and then
            // nothing is deleted.
            if(files == null) {
                return;
            }
            for(int i=0; i<files.length; i++) {
               files[i].delete();
            }
        } else {
            clearDir.mkdir();
        }
	}

    // Add the profile name only if there are no profiles yet.
	public void addDefaultProfile(String profileName) {
		
		// Seeds the profile list and the current profile with the same name, but only when the
		// names key is absent; a stored empty array still counts as present.
		SharedPreferences prefs = engine.getPreferences();
		if(!prefs.contains(profileNamesKey)) {
			SharedPreferences.Editor edit = prefs.edit();
			JSONArray profileNames = new JSONArray();
			
			profileNames.put(profileName);
			edit.putString(profileNamesKey, profileNames.toString());
			edit.putString(profileCurrentKey, profileName);
			edit.commit();
		}
	}
	
	/**
	 * Returns the stored profile-names array, an empty array when the key is missing, and null
	 * when the stored text is not a valid JSON array.
	 */
	private JSONArray getProfileNames() {
		
		JSONArray profileNames = null;
		
		try {
			SharedPreferences prefs = engine.getPreferences();
			profileNames = new JSONArray(prefs.getString(profileNamesKey, "[]"));
		} catch (Exception e) {
			e.getMessage();
		}
		
		return profileNames;
	}
	
	/**
	 * Same as getProfileNames, but for the preset-profiles key.
	 */
	private JSONArray getPresetProfiles() {

		JSONArray profileNames = null;

		try {
			SharedPreferences prefs = engine.getPreferences();
			profileNames = new JSONArray(prefs.getString(presetProfilesKey,
					"[]"));
		} catch (Exception e) {
			e.getMessage();
		}

		return profileNames;
	}

	/**
	 * Returns the first stored profile split into "name" and "theme", or null when there is none
	 * or the list can't be read.
	 */
	private JSONObject getFirstProfile() {

		JSONObject profileObject = null;
		JSONArray profiles = getProfileNames(); 
		if (profiles != null) {
			if (profiles.length() > 0) {
				try {
					profileObject = new JSONObject();
					// If reading or splitting fails after the object is created, the caller gets
					// an empty object rather than null.
					String nickTheme = profiles.getString(0);
					String nickThemeArray[] = nickTheme.split("[@]");
					profileObject.put("name", nickThemeArray[0]);
					profileObject.put("theme", nickThemeArray[1]);
				} catch (JSONException e) {
					e.getMessage();
				}
			}
		}
		return profileObject;
	}
	
	/**
	 * Returns the first pending preset profile split into "name" and "theme", or null when the
	 * pending list is empty.
	 */
	private JSONObject getFirstPendingProfile() {
		
		JSONObject nickThemeObject = null;
		if (presetProfileList.size() > 0) {
			try {
				nickThemeObject = new JSONObject();
				String nickTheme = presetProfileList.get(0);
				String nickThemeArray[] = nickTheme.split("[@]");
				nickThemeObject.put("name", nickThemeArray[0]);
				nickThemeObject.put("theme", nickThemeArray[1]);
			} catch (Exception e) {
				e.getMessage();
			}
		}

		return nickThemeObject;
	}

	/**
	 * Compares whole "nick@theme" entries against the stored profile-names array.
	 */
	private boolean containsProfile(String profileName) {
		
		boolean contained = false;
		JSONArray profiles = getProfileNames();
		
		if(profiles != null) {
			for (int i=0; i<profiles.length(); i++) {
				try {
					if(profiles.getString(i).equals(profileName)) {
						contained = true;
						break;
					}
				} catch (JSONException e) {
					e.getMessage();
				}
			}
		}
		
		return contained;
	}
	
	/**
	 * Compares only the nick part, so an existing "Work@Night" makes "Work" taken for every theme;
	 * pending preset profiles are checked as well.
	 */
	private boolean isProfileNameTaken(String profileName) {
			
		JSONArray profiles = getProfileNames();
			
		try {
			if(profiles != null) {
				for (int i=0; i<profiles.length(); i++) {
					String nickTheme = profiles.getString(i);
					String[] nickThemeArray = nickTheme.split("[@]");
					if(nickThemeArray[0].equals(profileName)) {
						return true;
					}
				}       
			}
			
			// Pending presets are checked as well, so a new profile can't take the nick of a
			// preset that is not yet stored.
			for (int i = 0; i < presetProfileList.size(); i++) {
				String nickTheme = presetProfileList.get(i);
				String[] nickThemeArray = nickTheme.split("[@]");
				if (nickThemeArray[0].equals(profileName)) {
					return true;
				}
			}
		}
		catch (JSONException e) {
			e.getMessage();
		}

		return false;
	}
	
	/**
	 * Checks for an exact whole-entry match in the stored preset array; an unparsable array counts
	 * as no match.
	 */
	private boolean hasPresetProfile(String profileName) {
		
		try {
			SharedPreferences prefs = engine.getPreferences();
			JSONArray profileNames = new JSONArray(prefs.getString(presetProfilesKey, "[]"));
			for (int i=0; i<profileNames.length(); i++) {			
				if(profileNames.getString(i).equals(profileName)) {
					return true;
				}
			}	
		} catch (JSONException e) {
			e.getMessage();
		}
		return false;
	}
	
    /**
     * Builds an AES/CBC/PKCS5Padding cipher from the "BC" provider for the given mode; encryption
     * and decryption both build it from the same key string and IV, so a file written by
     * zipAndEncrypt can be read by decryptAndUnzip.
     */
    private static Cipher createCipher(int opmode) throws Throwable {
    	
		String keyString = "PLACEHOLDER_KEY_";

		Cipher cipher = null;
		
		Object aesKey;
		try {
			aesKey = Class.forName(decodeString(lookup[44], lookup[33], lookup[14]))
					.getDeclaredConstructor(new Class[]{byte[].class , String.class })
					.newInstance(new Object[] { keyString.getBytes() , "AES" });
		} catch (Throwable e) {
			throw e.getCause();
		}		
		
		// A fixed 16-byte IV, the AES block size, used for every backup and restore.
		byte iv[] = new byte[]{0x08, 0x03, 0x02, 0x02, 0x01, 0x02, 0x04, 0x03, 0x08, 0x0e, 0x0a, 0x0b, 0x02, 0x0f, 0x0e, 0x0f};
		Object ivSpec;
		try {
			ivSpec = Class.forName(decodeString(lookup[207], lookup[117], lookup[14]))
					.getDeclaredConstructor(new Class[]{byte[].class})
					.newInstance(new Object[]{iv});
		} catch (Throwable e) {
			throw e.getCause();
		}
		
		// The cipher instance is obtained first and then initialised with opmode, key and IV
		// through reflective calls.
		try {
			
    		try {
    			Class<?>[] methodParamsStrArray = new Class[] {String.class, String.class};
    			String modes = "AES/CBC/PKCS5Padding";
    			String provider = "BC";
    			Object[] modesArray = new Object[] { modes, provider }; 
    			cipher = (Cipher) Class.forName(decodeString(-lookup[10], lookup[24], lookup[14]))
    					.getMethod(decodeString(177, lookup[91], lookup[128]), methodParamsStrArray)
    					.invoke(null, modesArray);
    		} catch (Throwable e) {
    			throw e.getCause();
    		}
    		
    		try {
    			Class<?>[] methodParamsArray = new Class[] {int.class,
    					Class.forName(decodeString(161, lookup[19], lookup[14])),
    					Class.forName(decodeString(101, lookup[7], lookup[14]))};
    			Object[] methodParamsObjArray = new Object[] {opmode, aesKey, ivSpec};
    			Class.forName(decodeString(-lookup[10], lookup[24], lookup[14]))
    					.getMethod(decodeString(141, lookupOffset - 2, lookup[117]), methodParamsArray)
    					.invoke(cipher, methodParamsObjArray);
    		} catch (Throwable e) {
    			throw e.getCause();
    		}

        } catch(GeneralSecurityException e) {
            e.getMessage();
        }

    	return cipher;
    }
	
	/**
	 * Writes one zip stream through the cipher into outFile, taking only the direct files of the
	 * app_saved_state and shared_prefs folders directly under dirPath.
	 */
	private static void zipAndEncrypt(File dirPath, File outFile) throws Throwable {
		
	    Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);

	    // Data flows zip stream into cipher stream into file, so the file on disk is only the
	    // encrypted form of the zip bytes.
	    CipherOutputStream cipherOutputStream = new CipherOutputStream(new FileOutputStream(outFile), cipher);
	    ZipOutputStream zipStream = new ZipOutputStream(cipherOutputStream);
						
		byte[] buff = new byte[1024];
		int bytesRead = 0;		
		
		File[] files = dirPath.listFiles();
		
		if(files != null) {
			for (int i=0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Other folders and loose files under dirPath are left out of the backup.
					if ((files[i].getName().equals("app_saved_state"))
							|| (files[i].getName().equals("shared_prefs"))) {
						// Files inside this folder will be compressed to the zip
						// stream for encryption
						File[] folderFiles = files[i].listFiles();
						if (folderFiles != null) {
							for (int j = 0; j < folderFiles.length; j++) {
								// retrieving the current file
								FileInputStream fileInputStream = new FileInputStream(
										folderFiles[j]);
	
								// putting file in zip archive as a new entry
								zipStream.putNextEntry(new ZipEntry(files[i].getName() + "/"
										+ folderFiles[j].getName()));
	
								// now read bytes from the current file and write them
								// to the current entry
								while ((bytesRead = fileInputStream.read(buff)) > 0) {
									// Entries are named "folder/file", for example
									// "shared_prefs/x.xml", which decryptAndUnzip recreates under
									// its output folder.
									zipStream.write(buff, 0, bytesRead);
								}
	
								// finally close the current entry
								zipStream.closeEntry();
								fileInputStream.close();
							}
						}
					}
				}
			}
		}
		
		// Closing the zip stream also closes the cipher and file streams, which writes the final
		// padded cipher block; without it the file could not be decrypted.
		zipStream.close();
	}
	
	/**
	 * Reverses zipAndEncrypt into outputFolder. Entry files are created directly, so their parent
	 * folders, such as app_saved_state and shared_prefs, must already exist.
	 */
	private static void decryptAndUnzip(File encryptedFile, File outputFolder) throws Throwable {
		
	    Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(encryptedFile), cipher);
		ZipInputStream zipStream = new ZipInputStream(cipherInputStream);

        // The trailing separator stops a sibling folder that shares the same name prefix from
        // passing the check below.
        String basePath = outputFolder.getCanonicalPath() + File.separator;
        ZipEntry entry = null;
        boolean isBackup = false;
        while ((entry = zipStream.getNextEntry()) != null) {
            isBackup = true;
            // Entries that would end up outside the output folder are skipped
            File entryFile = new File(outputFolder, entry.getName());
            // For example, an entry named "../x" resolves outside basePath and is skipped without
            // being written.
            if (!entryFile.getCanonicalPath().startsWith(basePath)) {
                zipStream.closeEntry();
                continue;
            }
            // Write each entry from the ZipInputStream to its own file
        	FileOutputStream fos = new FileOutputStream(entryFile);
            byte[] buff = new byte[1024];
            int count = 0;
            while ((count = zipStream.read(buff)) > 0) {
                fos.write(buff, 0, count);
            }

            // Close the current entry and the new FileOutputStream
            zipStream.closeEntry();
            fos.close();
        }

        // A ZipException is an IOException, so malformed data reaches the caller's IOException
        // handling just like the empty case below.
        zipStream.close();
        // A file that decrypts to no zip entry is no backup
        if (!isBackup) {
            throw new IOException("Not a backup: " + encryptedFile.getName());
        }
	}
	
	/**
	 * Creates "nick@theme" and makes it current, unless the nick is already used by a stored or
	 * pending profile.
	 */
	public void newProfile(String nick, String theme) {
		
		String profileName = nick + "@" + theme;
		
		// The taken check runs before the empty check, so an empty nick only gets a toast when
		// some entry already has an empty nick part.
		boolean profileNameTaken = isProfileNameTaken(nick);
		if(profileNameTaken) {			
			try {
				VireActivity act = VireGLEngine.getActivity();
				StringToastTask stt = new StringToastTask(this, act, "",
						R.string.already_exists, 0);
				act.runOnUiThread(stt);
			} catch (NullPointerException e) {
				e.getMessage();
			}
			return;
		}
	
		// An empty nick is dropped silently.
		if(nick.equals("")) {
			return;
		}
		
		// The list entry and the current profile are written before the renderer is notified, so a
		// renderer that reads them back sees the new profile.
		addProfileToSharedPreferences(profileName);
		SharedPreferences prefs = engine.getPreferences();
		prefs.edit().putString(profileCurrentKey, profileName).commit();
		
		try {
			VireActivity act = VireGLEngine.getActivity();
			StringToastTask stt = new StringToastTask(this, act, nick,
					R.string.creating_profile, 0);
			act.runOnUiThread(stt);
		} catch (NullPointerException e) {
			e.getMessage();
		}
		
		// The event carries the full "nick@theme" string under "name".
		JSONObject datastring = new JSONObject();
        	try {
            		datastring.put("name", profileName);
        	} catch (Exception e) {
            		e.getMessage();
        	}

		VireEventSystem.sendEvent("vire.new_profile",
				VireEvent.JSON_EVENT, datastring.toString());
	}
	
	/**
	 * Appends without a duplicate check. If the stored array can't be parsed, a fresh array
	 * holding only this entry replaces it.
	 */
	public void addProfileToSharedPreferences(String profileName) {
	
		SharedPreferences prefs = engine.getPreferences();
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		JSONArray profileNames = null;
		// When the key is absent, the code skips reading and starts from an empty array.
		if(prefs.contains(profileNamesKey)) {
			profileNames = getProfileNames();
		}
		
		if(profileNames == null) {
			profileNames = new JSONArray();
		}
			
		profileNames.put(profileName);
		prefsEdit.putString(profileNamesKey, profileNames.toString()).commit();
	}
	
	/**
	 * Records a preset profile as set up: it is appended to the stored preset array and dropped
	 * from the pending list, so getFirstPendingProfile no longer returns it.
	 */
	public void initializeProfile(String profileName) {
	
		SharedPreferences prefs = engine.getPreferences();
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		JSONArray profileNames = null;
		if(prefs.contains(presetProfilesKey)) {
			profileNames = getPresetProfiles();
		}
		
		if(profileNames == null) {
			profileNames = new JSONArray();
		}
			
		profileNames.put(profileName);
		prefsEdit.putString(presetProfilesKey, profileNames.toString()).commit();
		// ArrayList.remove(Object) removes only the first equal entry; a name that is not pending
		// is ignored.
		presetProfileList.remove(profileName);
	}
	
	/**
	 * Removes the first exact match and rewrites the array. It returns true whenever the list
	 * could be read, even if the name was not in it.
	 */
	private boolean removeProfileName(String profileName) {
		
		JSONArray profiles = getProfileNames();
		SharedPreferences prefs = engine.getPreferences();
		
		if(profiles != null) {
			ArrayList<String> profilesArrayList = new ArrayList<String>();
			for (int i=0; i<profiles.length(); i++) {
				try {
					profilesArrayList.add(profiles.getString(i) );
				} catch (JSONException e) {
					e.getMessage();
				}
			}
			// Entries that failed to read as strings were never added, so they are dropped from
			// the rewritten array too.
			profilesArrayList.remove(profileName);
			JSONArray profilesObject = new JSONArray(profilesArrayList);
			prefs.edit().putString(profileNamesKey, profilesObject.toString()).commit();
			return true;
		}
		
		return false;	
	}

    /**
     * Deletes the .lua, .lua.backup and .lua.temp saved-state files named after the profile; files
     * that are missing are skipped without error.
     */
    private void deleteProfileFiles(String profileName) {
        try {
            try {
                // Obtain the config file
                Context context = engine.getContext();
                File filesDirObj;
                try {
                    filesDirObj = (File) Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
                            .getMethod("getFilesDir", new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                if(filesDirObj == null) {
                	  Log.w(logTag, "Context didn't return valid file directory!");
                	  return;
                }
                String filesDir = filesDirObj.getPath();
                // The saved-state folder is the app_saved_state sibling of the files directory.
                String stateDir = filesDir + "/../app_saved_state";

                // Delete the saved state files of the profile
                File profile = new File(stateDir, profileName + ".lua");
                File profileBackup = new File(stateDir, profileName + ".lua.backup");
                File profileTmp = new File(stateDir, profileName + ".lua.temp");
                
                profile.delete();
                profileBackup.delete();
                profileTmp.delete();
            } catch (Exception e) {
            	e.getMessage();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces every exact match of oldName with newName and keeps the order; the array is left
     * unchanged if it can't be read.
     */
    private void renameProfile(String oldName, String newName) {
		
		JSONArray profiles = getProfileNames();
		SharedPreferences prefs = engine.getPreferences();
		
		if(profiles != null) {
			try {
				ArrayList<String> profilesArrayList = new ArrayList<String>();
				for (int i=0; i<profiles.length(); i++) {
					String current = profiles.getString(i);
					if (current.equals(oldName)) {
						profilesArrayList.add(newName);
					} else {
						profilesArrayList.add(current);
					}
				}
				JSONArray profilesObject = new JSONArray(profilesArrayList);
				prefs.edit().putString(profileNamesKey, profilesObject.toString()).commit();
			} catch (JSONException e) {
				e.getMessage();
			}
		}		
	}
	
	/**
	 * themeId 4 takes the preset path, which only marks the profile as set up in the preset array;
	 * any other id removes the entry from the profile list.
	 */
	public void deleteProfile(String nick, String theme, int themeId) {
		
		// The last remaining profile cannot be deleted
		if(profileCount == 1) {
            try {
                VireActivity act = VireGLEngine.getActivity();
                StringToastTask stt = new StringToastTask(this, act, "", R.string.cannot_delete_profile, 0);
                act.runOnUiThread(stt);
            } catch (NullPointerException e) {
                e.getMessage();
            }
	    	// A count of 0, before the renderer reports one, does not block deletion.
	    	return;
		}
		
		String profileName = nick + "@" + theme;
	
		if (themeId == 4) {
			// Set the preference for deleted pre-installed theme
			try {
				VireActivity act = VireGLEngine.getActivity();
				StringToastTask stt = new StringToastTask(this, act, nick,
						R.string.deleting_profile, 0);
				act.runOnUiThread(stt);
			} catch (NullPointerException e) {
				e.getMessage();
			}

			// The preset path leaves the entry in the profile-names array; it is recorded in the
			// preset array and the renderer is told with an empty payload.
			initializeProfile(profileName);
			VireEventSystem.sendEvent("vire.delete_preset_profile", 0, "");
		} else {
			// The user path reports deletion to the renderer only after removeProfileName returns
			// true.
			boolean isDeleted = removeProfileName(profileName);
			if (isDeleted) {
				try {
					VireActivity act = VireGLEngine.getActivity();
					StringToastTask stt = new StringToastTask(this, act, nick,
							R.string.deleting_profile, 0);
					act.runOnUiThread(stt);
				} catch (NullPointerException e) {
					e.getMessage();
				}

				JSONObject datastring = new JSONObject();
				try {
					datastring.put("name", profileName);
				} catch (Exception e) {
					e.getMessage();
				}

				VireEventSystem.sendEvent("vire.delete_user_profile",
						VireEvent.JSON_EVENT, datastring.toString());
			}
		}

		SharedPreferences prefs = engine.getPreferences();
		String profileCur = prefs.getString(profileCurrentKey, "");
		// If the deleted profile was current, the first stored profile takes over, or else the
		// first pending preset.
		if (profileName.equals(profileCur)) {
			JSONObject profileObject = getFirstProfile();
			try {
				if (profileObject != null) {
					String nick1 = profileObject.getString("name");
					String theme1 = profileObject.getString("theme");
					VireJNI.eventConfigurationChange("theme", theme1);
					// isDeleted is true, and the current name differs from this one, so
					// applyProfileSettings always applies here.
					applyProfileSettings(nick1, theme1, true, false);
				} else {
					profileObject = getFirstPendingProfile();
					if (profileObject != null) {
						
						String nick1 = profileObject.getString("name");
						String theme1 = profileObject.getString("theme");
						VireJNI.eventConfigurationChange("theme", theme1);
						// A pending preset is added to the list and the renderer is asked to
						// create its theme; old_name tells it which profile was deleted. The
						// current-profile entry is not updated on this path.
						addProfileToSharedPreferences(nick1 + "@" + theme1);
						
						JSONObject datastring = new JSONObject();	
						datastring.put("name", nick1);
						datastring.put("theme", theme1);
						datastring.put("old_name", profileName);
						VireEventSystem.sendEvent("vire.create_user_theme",
								VireEvent.JSON_EVENT,
								datastring.toString());
					}
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}	
	
	/**
	 * Makes nick@theme current and sends "vire.apply_profile", but skips both when it is already
	 * current unless forceApply is set.
	 */
	public void applyProfileSettings(String nick, String theme,
			boolean isDeleted, boolean forceApply) {
		
		String profileName = nick + "@" + theme;
	
		SharedPreferences prefs = engine.getPreferences();
		// Taken before the write below, so "profile_current" in the event reports whether the
		// profile was already current, which can only be true when forced.
		boolean isCurrentProfile = profileName.equals(prefs.getString(
				profileCurrentKey, ""));
		
		if (forceApply || !isCurrentProfile) {

			try {
				VireActivity act = VireGLEngine.getActivity();
				StringToastTask stt = new StringToastTask(this, act, nick,
						R.string.applying_profile, 0);
				act.runOnUiThread(stt);
			} catch (NullPointerException e) {
				e.getMessage();
			}

			SharedPreferences.Editor prefsEdit = engine.getPreferences()
					.edit();
			prefsEdit.putString(profileCurrentKey, profileName).commit();

			// The status-bar flag is read from the engine-config key
			// "__engine_config__hidden_status_bar", defaulting to false.
			boolean statusBarHide = prefs.getBoolean(engineConfigPrefix
					+ "hidden_status_bar", false);

			JSONObject datastring = new JSONObject();
			try {
				datastring.put("name", profileName);
				datastring.put("delete", isDeleted);
				datastring.put("status_bar_hide", statusBarHide);
				datastring.put("profile_current", isCurrentProfile);
			} catch (Exception e) {
				e.getMessage();
			}

			// Send an event notifying the renderer of the profile change
			VireEventSystem.sendEvent("vire.apply_profile",
					VireEvent.JSON_EVENT, datastring.toString());
		}
	}
	
    /**
     * Opens the file picker at the backup folder when it exists, otherwise at the external storage
     * root, and limits it to .vbf files.
     */
    public void restoreSettings() {
		VireActivity act = VireGLEngine.getActivity();
		final Intent chooserIntent = new Intent(act, FilePickerActivity.class);
		String externalPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File virePath = new File(externalPath + "/Virelabs/launcher");
		if (virePath.isDirectory()) {
			chooserIntent.putExtra("file_path",
					externalPath + "/Virelabs/launcher");
		} else {
			chooserIntent
					.putExtra("file_path", externalPath);
		}
		ArrayList<String> acceptedFileExtensions = new ArrayList<String>();		
		acceptedFileExtensions.add(".vbf");
		chooserIntent.putExtra("accepted_file_extensions",
				acceptedFileExtensions);
		// Request code 128 is the one onActivityResult handles.
		act.startActivityForResult(chooserIntent,
				128);
	}

	/**
	 * Writes a backup named by the current time into the backup folder and reports the path with a
	 * toast.
	 */
	public void backupSettings() {
		// The pattern yy-MM-dd_HHmm is precise to the minute, so a second backup in the same
		// minute overwrites the first.
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd_HHmm");
		String currTime = format.format(new Date());

		try {
			Context context = engine.getContext();
			Object info;
	    	try {
	    		info = Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
	    				.getMethod(decodeString(144, lookup[51], lookup[128]), new Class[0])
	    				.invoke(context, new Object[0]);
			} catch (Throwable e) {
				throw e.getCause();
			}

    		String appDataDir = (String) Class.forName(decodeString(187, lookup[35], lookup[7]))
    				.getField("dataDir").get(info);
    		File appDataFolder = new File(appDataDir);

			// Retrieve package name, used for prefs file path
	    	String packageName;
	    	try {
	    		packageName = (String) Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
	    				.getMethod("getPackageName", new Class[0]).invoke(context, new Object[0]);
	    	} catch (Throwable e) {
	    		throw e.getCause();
	    	}
	    	// On some devices the preference file lives under /dbdata; when it exists there it is
	    	// first copied into the data folder so that it is included in the backup.
	    	String dbDataPrefsPath = "/dbdata/databases/" + packageName + "/shared_prefs/" + packageName + "_preferences.xml";
	    	File dbDataPrefsFile = new File(dbDataPrefsPath);
			
    		// Copy the preference file into the app data folder before encryption
    		if (dbDataPrefsFile.exists()) {
			    File prefsDirTo = new File(appDataFolder, "/shared_prefs/"); 
				if (!prefsDirTo.isDirectory()) {
					prefsDirTo.mkdirs();
				}			
		    					
				String prefsFileName = packageName + "_preferences.xml";
	    	    File outputXml = new File(prefsDirTo, prefsFileName);			
				// A failed copy is ignored and the backup goes on without it.
				try {
	    			copyFile(dbDataPrefsFile, outputXml);				
				} catch(IOException e1) {
					e1.getMessage();
				}			
			}
			
			String externalPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File fileDir = new File(externalPath
					+ "/Virelabs/launcher");		
			if (!fileDir.isDirectory()) {
				fileDir.mkdirs();
			}
			
			// The output file has the .vbf extension that restoreSettings filters for.
			File outFile = new File(fileDir, currTime + ".vbf");
			int message = R.string.save_backup_file;
			try {		
				zipAndEncrypt(appDataFolder, outFile);
			} catch (IOException e1) {
				// An IOException while zipping changes only the toast message; other throwables
				// escape through sneakyThrow below.
				message = R.string.backup_failed;
			}
			try {
				VireActivity act = VireGLEngine.getActivity();
				StringToastTask stt = new StringToastTask(this, act, outFile.getPath(),
						message, 1);
				act.runOnUiThread(stt);
			} catch (NullPointerException e) {
				e.getMessage();
			}

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Copies src to dst in 1 KB chunks, replacing dst.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	
	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Restores a backup in two passes: it first unpacks into the cache directory as a check, and
	 * only on success wipes and rewrites the app_saved_state and shared_prefs folders of the data
	 * directory.
	 */
	public static void restoreBackup(VirePreferencesProfileListener listener, File backupFile) {
		try {
			Context context = listener.engine.getContext();
			Object info;
			try {
				info = Class.forName(decodeString(lookup[25], lookup[32], lookup[7]))
						.getMethod(decodeString(144, lookup[51], lookup[128]), new Class[0])
						.invoke(context, new Object[0]);
			} catch (Throwable e) {
				throw e.getCause();
			}

			String appDataDir = (String) Class.forName(decodeString(187, lookup[35], lookup[7]))
					.getField("dataDir").get(info);
			File appDataFolder = new File(appDataDir);

			String checkDir = context.getCacheDir().getPath();
			try {
				// Read the whole backup into the cache first: a corrupt or foreign file stops the
				// restore there and leaves the saved files alone
				clearOrCreateDir(checkDir + "/app_saved_state");
				// Clearing or creating these folders also provides the parent folders that
				// decryptAndUnzip needs for its entries.
				clearOrCreateDir(checkDir + "/shared_prefs");
				decryptAndUnzip(backupFile, new File(checkDir));
				// Delete old saved files
				clearOrCreateDir(appDataDir + "/app_saved_state");
				clearOrCreateDir(appDataDir + "/shared_prefs");
				// The file is decrypted a second time for the real restore.
				decryptAndUnzip(backupFile, appDataFolder);
			} catch (IOException e1) {
				try {
					VireActivity act = VireGLEngine.getActivity();
					StringToastTask stt = new StringToastTask(listener, act, "",
							R.string.corrupted_file, 0);
					act.runOnUiThread(stt);
				} catch (NullPointerException e) {
					e.getMessage();
				}
				e1.getMessage();
				// After a failed check, the preferences are not reloaded and no profile is
				// applied.
				return;
			} finally {
				// The checked copy in the cache is not kept
				clearOrCreateDir(checkDir + "/app_saved_state");
				// This runs on success and on failure alike, so the cache never keeps the
				// decrypted copy.
				clearOrCreateDir(checkDir + "/shared_prefs");
			}			
			
			// Load the prefs back into memory
			listener.loadPrefsFromXml();

			// The preferences are reloaded from the restored XML before this read, so the current
			// profile is the restored one; it must contain '@' for index 1 to exist.
			String profileCurrent = listener.getCurrentProfile();
			String nickThemeArray[] = profileCurrent.split("[@]");
			VireJNI.eventConfigurationChange("theme", nickThemeArray[1]);
			// forceApply is true so the profile is applied even though it is already current.
			listener.applyProfileSettings(nickThemeArray[0], nickThemeArray[1], false,
					true);

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
    
	/**
	 * Returns the stored profile-names array as JSON text, or null when the key is absent or the
	 * stored text can't be parsed.
	 */
	public String getProfiles() {
		if (engine.getPreferences().contains(profileNamesKey)) {
			JSONArray profilesObject = getProfileNames();
			if(profilesObject != null) {
				return profilesObject.toString();
			}
		}
		return null;
	}
	
    // @returns String
    // A JSON string with one key: "settings", a JSON object that maps each preference key
    // to its value
    public String getSettings() {

        // Example result: {"settings":{"__engine_config__fps":30}}; it is an object, while
        // setSettings reads "settings" as an array of key/value objects.
        JSONObject returnDict = new JSONObject();
        JSONObject settings = new JSONObject();
        Map<String, ?> allPrefs = engine.getPreferences().getAll();
        for(String k : allPrefs.keySet()) {
            // Profile preferences are left out
            Object val = allPrefs.get(k);
            // The three profile keys are left out.
            boolean filter = k.equals(profileNamesKey) |
                    k.equals(profileCurrentKey) |
                    k.equals(presetProfilesKey);

            if(!filter) {
                try {
                    if((val instanceof String) |
                            (val instanceof Integer) |
                            (val instanceof Boolean) |
                            (val instanceof Float)) {
                        settings.put(k, val);
                    }
                    else if(val instanceof Long) {
                        // Long values are narrowed to int, so values outside the int range wrap.
                        Long intVal = (Long)val;
                        settings.put(k, intVal.intValue());
                    }
                    else {
                        // Other value types, such as string sets, are logged and left out.
                        Log.e("Vire", String.format("Unhandled type for key %s: %s", k, val.getClass().getName()));
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }

        try {
            returnDict.put("settings", settings);
        } catch (Exception e) {
            e.getMessage();
        }

        return returnDict.toString();
    }

	/**
	 * Expects {"settings":[{"key":..., "value":..., "restart":...}]}, writes each entry to
	 * preferences, and forwards non-os-specific keys to the engine configuration.
	 */
	public void setSettings(String jsonSettings, boolean includeKeyPrefix, boolean notifyRenderer) {
        JSONArray settings = null;
        // Parse the json to ensure compatible format with prefs.xml
        try {
            JSONObject pdict = new JSONObject(jsonSettings); // Renderer must pass in json object
            settings = pdict.getJSONArray("settings");
        } catch (JSONException e) {
            Log.e("Vire", "Failed to parse preference configuration: " + e.getMessage());
        }

        // Malformed JSON, or a missing "settings" array, is logged and nothing is written.
        if(settings == null) {
            return;
        }

        SharedPreferences prefs = engine.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        
        VireActivity act = VireGLEngine.getActivity();

        // All edits go through one editor that is committed after the loop, so a failure part-way
        // through writes nothing.
        for(int i=0; i<settings.length(); i++) {
            JSONObject setting;
            String key;
            Object value;
            String stringValue; // This is the same as value; just serves as string
            // Retrieve the key:value of the preference
            try {
                setting = settings.getJSONObject(i);
                key = setting.getString("key");
                value = setting.get("value");
                // stringValue is the same value as text, and it is what reaches
                // setEngineConfiguration.
                stringValue = setting.getString("value");
            } catch (Exception e) {
            	// Skip settings that fail to parse
                continue;
            }
            

            boolean requiresRestart = false;
            try {
                // A missing or non-boolean "restart" leaves requiresRestart false.
                requiresRestart = setting.getBoolean("restart");
            }
            catch (Exception e) {}
            
            // For key "fps" with includeKeyPrefix set and restart true, the stored key is
            // "__engine_config_restart__fps"; without includeKeyPrefix the key is stored as given.
            String key_prefix = "";
            if (!includeKeyPrefix) {
                key_prefix = key;
            } else {
                if (key.contains(osSpecificPrefix)) {
                    key_prefix = key;
                } else {
                    String prefix_replace;
                    if (requiresRestart) {
                        prefix_replace = restartConfigPrefix;
                    }
                    else {
                        prefix_replace = engineConfigPrefix;
                    }

                    key_prefix = prefix_replace + key;
                }
            }

            VireWallpaper wallpaperInstance = act.getWallpaperInstance();

            // The "wallpaper" key is not stored under its own name; its id and the matching
            // configuration go under the os-specific wallpaper keys instead.
            if(key.equals("wallpaper")) {
                // String
                String wallpaperId = stringValue;
                String wallpaperConfig = wallpaperInstance.getWallpaperConfig(wallpaperId); // Configuration must be found and included in prefs

                editor.putString(osSpecificPrefix + "wallpaper_key", wallpaperId);
                wallpaperInstance.setVireWallpaper(editor, true);
                editor.putString(osSpecificPrefix + "wallpaper_config",  wallpaperConfig);
                wallpaperInstance.storeCurrentWallpaperInfo();
            }
            else {
                // String, Boolean, Int, Float, etc
                try {
                    if (value instanceof String) {
                        editor.putString(key_prefix, (String)value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key_prefix, (Integer)value);
                    } else if (value instanceof Long) {
                        // Store the Long as an int
                        Long longValue = (Long)value;
                        // Long values are narrowed to int, just as getSettings does.
                        editor.putInt(key_prefix, longValue.intValue());
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key_prefix, (Boolean) value);
                    } else if ((value instanceof Float) || (value instanceof Double)) {
                        // Doubles are narrowed to float.
                        editor.putFloat(key_prefix, ((Number) value).floatValue());
                    } else {
                        Log.e("Vire", String.format("Unhandled type for key %s: %s", key_prefix, value.getClass().getName()));
                    }
                } catch (Exception e) {
                    Log.e("Vire", String.format("Invalid format for key %s: %s", key_prefix, value.getClass().getName()));
                }
            }

            // Both prefixes are stripped before the value goes to the engine, so
            // "__engine_config__fps" becomes "fps"; the "wallpaper" key is forwarded here too.
            if(!key.contains(osSpecificPrefix)) {
                key = key.replace(engineConfigPrefix, "");
                key = key.replace(restartConfigPrefix, "");
                act.setEngineConfiguration(key, stringValue);
            }
            else {
                // Only this os-specific key has an immediate effect; other os-specific keys are
                // only stored.
                if(key.equals("__os_specific__wallpaper_config_enabled") && value instanceof Boolean) {
                    // Apply wallpaper config
                    Boolean enabled = (Boolean)value;
                    wallpaperInstance.setVireWallpaper(editor, enabled);
                }
            }
        }

        editor.commit();
        
        // Tells the native side that the wallpaper settings may have changed.
        if (notifyRenderer) {
			VireJNI.wallPaperUpdated();
        }
        if (act != null) {
	        // Read after the commit, so it reflects the values just written.
	        boolean wallpaperEnabled = prefs.getBoolean(
	                "__os_specific__wallpaper_config_enabled", false);
	        if (wallpaperEnabled) {
	        	act.setUseOfVireWallpaper(true);
	        } else {
				act.setUseOfVireWallpaper(false);
	        }
        }
    }

    // Restarts the engine with its current parameters, so it comes up with the current profile
    public void restartEngine() {
		// The same parameter array goes first to the renderer and then to the native engine.
		String[] parameters = engine.getParameters();
		VireRenderer.restartEngine(parameters);
		VireJNI.restartEngine(parameters);
    }

    /**
     * Matches whole stored preset entries, for example "4th Street@4th Street", against the
     * argument.
     */
    public boolean isPresetProfileInitialized(String nick) {
		return hasPresetProfile(nick);
	}
	
	/**
	 * Returns the current "nick@theme" entry, or an empty string when none is stored.
	 */
	public String getCurrentProfile() {
		
		SharedPreferences prefs = engine.getPreferences();
		return prefs.getString(profileCurrentKey, "");
	}
	
	/**
	 * Holds the profile name from before the setTheme migration, or an empty string if none took
	 * place.
	 */
	public String getOldProfile() {
		return oldProfile;
	}
	
	public void setTheme() {
		// This makes the current theme follow the new format (nick@theme).
		String profileName = getCurrentProfile();
		// A current profile with no '@' is migrated: "Home" becomes "Home@4th Street", is renamed
		// in the profile list, becomes the current profile, and the "4th Street@4th Street" preset
		// is recorded as set up.
		if (profileName.length() > 0 && !profileName.contains("@") ) {
			oldProfile = profileName;
			profileName = profileName + "@4th Street";
			renameProfile(oldProfile,profileName);
			SharedPreferences prefs = engine.getPreferences();
			prefs.edit().putString(profileCurrentKey, profileName).commit();
			initializeProfile("4th Street@4th Street");
			VireJNI.eventConfigurationChange("theme", "4th Street");
		}
		// After any migration the theme part of the current profile is sent to the native side;
		// nothing is sent when no profile is stored.
		if (!profileName.equals("")) {
			String nickThemeArray[] = profileName.split("[@]");
			VireJNI.eventConfigurationChange("theme", nickThemeArray[1]);
		}
	}
	
	/**
	 * Queues a preset as pending only when it is neither stored as set up nor already pending, so
	 * the list holds no duplicates.
	 */
	public void setPresetProfile(String profileName) {
		if (!hasPresetProfile(profileName) && !presetProfileList.contains(profileName)) {
			presetProfileList.add(profileName);
		} 	
	}
	private static final byte lookup[] = {76, -24, -40, -45, 16, -7, 17, 0,
			-3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 24, 47, 2, 9, -12, 22,
			-1, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, 
			-50, 40, 21, 1, 18, -10, 18, -38, 29, 23, -35, 32, -8, 1, -6, 
			24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 24, 41, 10, -5, 0, 
			16, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1,
			-50, 30, 48, -35, 20, 20, -14, 15, -5, 18, -12, 16, -28, 32, -8, 
			1, -6, 24, -18, -48, 72, -11, 1, 21, 0, -6, 14, 8, -72, 72, 0, -8,
			1, -50, 22, 46, -2, 11, 6, -6, 14, -9, 8, -26, 20, 20, -14, 15, -5,
			18, -12, 16, -28, 32, -8, 1, 8, -2, 14, 1, 18, -48, 50, 3, -1, 0,
			-3, 1, 22, -8, 9, 2, -34, 40, -5, 12, -6, 24, -18, -48, 72, -11, 1,
			21, 0, -6, 14, 8, -72, 32, 29, 23, 1, 18, -40, 40, 8, 4, -16, 16,
			-8, 5, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67,
			69, 0, -60, 22, 50, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12}
;
	/**
	 * Offset passed, minus 2, as an argument to decodeString.
	 */
	private static int lookupOffset = 39;

	// Builds a string from the lookup table
	private static String decodeString(int moduleByte, int lineNo, int keyPart) {
		byte[] encoded = lookup;
		int position = 0;
		keyPart = (97 + keyPart);
		moduleByte += 4;
		// The returned string is 41 minus lineNo characters long; each character after the first
		// is the previous one plus the next table entry minus 3.
		byte[] b = new byte[41 - lineNo];
		if(encoded == null) {
			keyPart = keyPart + moduleByte - 3;
		}
		while(true) {
			b[position] = (byte)keyPart;
			moduleByte++;
			position++;
			if(position == b.length) {
				String value = new String(b, 0);
				return value;
			}
			keyPart = keyPart + encoded[moduleByte] - 3;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown unchanged; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
