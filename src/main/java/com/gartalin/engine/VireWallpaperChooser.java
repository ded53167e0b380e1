/*
 * Shows the wallpaper images in the asset folder as a vertical, scrollable column of framed
 * thumbnails and returns the user's pick to the calling activity. onCreate lists the folder, loads
 * each image scaled to half the screen width, and gives every thumbnail a touch listener and a
 * click listener from another package. FinishRunnable writes the selected name into the result
 * intent and finishes. The static accessors give code outside the class read and write access to
 * the handler, finisher and selection.
 */
package com.gartalin.engine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gartalin.tools.VireAssetFiles;
import com.gartalin.tools.VireBitmap;

import app.ui.WallpaperChooserClickListener;
import app.ui.ChooserTouchListener;

public class VireWallpaperChooser extends Activity 
{
	/**
	 * Built from the asset root, while the listing in onCreate asks for the relative "wallpaper/".
	 * Both must point at the same folder for the loads to succeed.
	 */
	private final String assetDir = VireAssetFiles.getAssetRoot() + "wallpaper/";
	/**
	 * Set to this in onCreate. FinishRunnable does nothing while it is still null.
	 */
	private VireWallpaperChooser activity = null;
	/**
	 * Empty until a name is set through setSelectedName, so finishing without a pick returns "".
	 */
	private String selectedName = "";
	private Handler handler = null;
	private FinishRunnable finisher = null;
	private View selectedView = null;
	private RelativeLayout rootLayout;
	private ScrollView scrollView;
	private LinearLayout listLayout; 

	private final VireAssetFiles assetFiles = new VireAssetFiles( null );

	private final android.widget.RelativeLayout.LayoutParams fullLayoutParams = new RelativeLayout.LayoutParams( 
			android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
			android.view.ViewGroup.LayoutParams.MATCH_PARENT );
	private final android.widget.LinearLayout.LayoutParams wrapLayoutParams = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT );
	

	public static Handler getHandler( VireWallpaperChooser chooser )
	{
		return chooser.handler;
	}

	public static FinishRunnable getFinisher( VireWallpaperChooser chooser )
	{
		return chooser.finisher;
	}

	public static String getSelectedName( VireWallpaperChooser chooser )
	{
		return chooser.selectedName;
	}

	public static View getSelectedView( VireWallpaperChooser chooser )
	{
		return chooser.selectedView;
	}

	public static void setSelectedView( VireWallpaperChooser chooser, View view )
	{
		chooser.selectedView = view;
	}

	public static void setSelectedName( VireWallpaperChooser chooser, String name )
	{
		chooser.selectedName = name;
	}


    /**
     * Posted on the handler to finish with the selection result; the intent is returned with the
     * chosen name as extra "wallpaper".
     */
    public final class FinishRunnable implements Runnable
    {
        private VireWallpaperChooser chooser;

        FinishRunnable() 
        {
            super();

            chooser = VireWallpaperChooser.this;
		}
        
        @Override
        public final void run()
        {
            if( chooser.activity != null ) 
            {
				Intent intent = chooser.activity.getIntent();
				intent.putExtra( "wallpaper", chooser.selectedName );
				// Replaces the result code set in onCreate, so the caller receives this code only
				// when FinishRunnable runs.
				chooser.setResult(1447843664, intent );
                chooser.activity.finish();
            }
        }
    }


	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.activity = this;

        // Get some objects
		this.handler = new Handler();
		this.finisher = new FinishRunnable();

		this.handler.removeCallbacks( finisher ); 
		
		// A default result, so leaving without a pick still returns the launching intent with this
		// code.
		VireWallpaperChooser.this.setResult(1447843651, activity.getIntent() );
        
        
        // Ask the assets for the wallpaper directory	
		String[] wallpaperFiles = this.assetFiles.listDir( this.getApplicationContext(), "wallpaper/" );
		
		String wallpapers[] = null;

		if( wallpaperFiles != null && wallpaperFiles.length > 0 )
		{ 
			// Initialize the string-array
			wallpapers = new String[ wallpaperFiles.length ];

			// Fill the listing 
			for( int i = 0; i < wallpaperFiles.length; i++ )
			{
				// Drops the first character of each entry, so "abc" becomes "bc". A one-character
				// entry becomes "", which then names the folder itself.
				if( wallpaperFiles[ i ].length() > 1 ) 
				{
					wallpapers[ i ] = wallpaperFiles[ i ].substring(1, wallpaperFiles[ i ].length() );
				}

				else
				{
					wallpapers[ i ] = "";
				}
			}
		}

		// Create a root layout where we can put our list-layout in
		rootLayout = new RelativeLayout( this );

		// Create a new scrollable list of images
		scrollView = new ScrollView( this );
		listLayout = new LinearLayout( this );


		rootLayout.setGravity( Gravity.CENTER_HORIZONTAL );
		listLayout.setLayoutParams( 
				new ViewGroup.LayoutParams( 
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
						android.view.ViewGroup.LayoutParams.MATCH_PARENT ));
		listLayout.setOrientation( LinearLayout.VERTICAL );
		listLayout.setGravity( Gravity.CENTER_HORIZONTAL );

		// Nest the layout an a scroll view
		scrollView.addView( listLayout );

		// Nest the scroll view in the root layout
		rootLayout.addView( scrollView );

		// Set the single view containing all wallpapers
		setContentView( rootLayout, fullLayoutParams );

		// Read once and used for every thumbnail.
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		
		if( wallpapers != null ) 
		{
			Bitmap bitmap;
			
			for( int i = 0; i < wallpapers.length; i++ ) 
			{
		        // The thumbnail is bounded by half the screen width both ways. A 1080-pixel-wide
		        // screen passes 540 and 540.
		        bitmap = VireBitmap.createBitmapFromFile( activity, assetDir + wallpapers[ i ], screenWidth / 2, screenWidth / 2, true );
		        
	            // Entries whose bitmap cannot be made get no view, so the list can be shorter than
	            // the listing.
	            if( bitmap != null )
		        {
		        	// Copied into a final local so each click listener keeps its own wallpaper's
		        	// name.
		        	final String wallpaperName = wallpapers[ i ];
		        
		        	// Add this wallpaper to our layout
		            ImageView imageView = new ImageView( this );
		            LinearLayout wrapper = new LinearLayout( this ); 
		            LinearLayout lbl_wrapper = new LinearLayout( this );
		            
		            lbl_wrapper.setGravity( Gravity.CENTER_HORIZONTAL );
		            lbl_wrapper.setLayoutParams( wrapLayoutParams );
		            wrapper.setLayoutParams( wrapLayoutParams );
		        	
		            imageView.setOnTouchListener( new ChooserTouchListener( this ));
		        	
		            imageView.setOnClickListener( new WallpaperChooserClickListener( this, wallpaperName));
		        	
		        	imageView.setLayoutParams( 
		        			new ViewGroup.LayoutParams(
		        					android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
		        					android.view.ViewGroup.LayoutParams.WRAP_CONTENT ));
		            
					imageView.setImageBitmap( bitmap );
		            imageView.setPadding(20, 20, 20, 20);
		            
		            wrapper.addView( imageView );
		            
		            wrapper.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
		                        
		            imageView.setBackgroundColor( 0xFF000000 );
		            // The white wrapper with 6-pixel padding shows as a border around the
		            // black-backed, 20-pixel-padded image.
		            lbl_wrapper.setBackgroundColor( 0xFFFFFFFF );
		            lbl_wrapper.setPadding(6, 6, 6, 6);
		            
		            lbl_wrapper.addView( wrapper );
		            
		            // Add lbl_wrapper to the list-layout
		            listLayout.addView( lbl_wrapper );
		        }
			}
		}
        
        // All wallpapers has been loaded, wait for the user's choice now
	}

	@Override
    protected void onDestroy() 
    {
        super.onDestroy();
    } 
}
