/*
 * Click handler for the wallpaper chooser that reacts only while no name is selected. It
 * highlights the view, vibrates briefly, stores the message as the selected name and schedules the
 * chooser's finisher.
 */
package app.ui;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.gartalin.engine.VireWallpaperChooser;

//Handle wallpaper selection clicks
public final class WallpaperChooserClickListener implements View.OnClickListener {
	private VireWallpaperChooser chooser;
	private String message;
	
	public WallpaperChooserClickListener( VireWallpaperChooser _chooser, String _message ) {
		chooser = _chooser;
		message = _message;
	}
	
	public final void onClick( View v ) {
		// Once a non-empty message is stored, this check fails, so later clicks are ignored.
		if ( VireWallpaperChooser.getSelectedName( chooser ).length() <= 0 ) {
			Vibrator vibrator = (Vibrator)chooser.getSystemService( Context.VIBRATOR_SERVICE );
			// Opaque light red background on the clicked view as feedback.
			v.setBackgroundColor( 0xFFFF7E7E );
			if ( vibrator != null )
				vibrator.vibrate( 40 );
			VireWallpaperChooser.setSelectedName( chooser, message );
			// The finisher is posted 10 ms later on the chooser's handler, not run directly.
			VireWallpaperChooser.getHandler( chooser ).postDelayed( VireWallpaperChooser.getFinisher( chooser ), 10 );
		}
	}
}
