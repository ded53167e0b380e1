/*
 * Click handler that asks the system for a picture with an ACTION_PICK intent and starts it for a
 * result on the configuration screen.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.gartalin.wallpaper.ColorWallpaperConfiguration;

//Opens the image picker; the result comes back to ColorWallpaperConfiguration.onActivityResult with code 42
public final class PickPictureClickListener implements View.OnClickListener {
	private ColorWallpaperConfiguration configuration;
	
	public PickPictureClickListener( ColorWallpaperConfiguration _configuration ) {
		configuration = _configuration;
	}
	
	public final void onClick( View v ) {
		Intent intent = new Intent( Intent.ACTION_PICK );
		intent.setType( "image/*" );
		configuration.startActivityForResult( intent, 42 );
	}
}
