/*
 * Checks the Frames settings activity end to end. A tap on the picker yields the picture's pixel
 * under it, the picture button starts a pick whose result is copied into the app's files, and OK
 * stores the settings as JSON, sends them to the wallpaper.Frames queue and finishes. A
 * WallpaperHost built afterwards must start the engine with the stored values. The second test
 * checks that the picker's listener hears the same colour getColor() reports.
 */
package com.gartalin.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.gartalin.engine.ShadowVireJNI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Frames settings screen: colour from the picture, a photo from the picker, OK stores and sends them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFrameConfigurationTest {

    @Test
    public void picksColourAndPictureThenStoresAndSendsThem() throws Exception {
        PhotoFrameConfiguration activity = Robolectric.buildActivity(PhotoFrameConfiguration.class).setup().get();
        ImageColorPickerView picker = activity.findViewById(R.id.colorPickerView);
        CheckBox offset = activity.findViewById(R.id.useOffset);
        // Defaults before any input: this colour and the offset box checked.
        assertEquals(0xff003468, picker.getColor());
        assertTrue(offset.isChecked());

        // A layout at 480x800 sets the picker's colour area, from which the tap positions are
        // computed.
        View content = activity.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.color_picker_image);
        // A tap off the disc, then one on it: the colour is the picture's pixel under each
        RectF area = ReflectionHelpers.getField(picker, "mColorRect");
        int[] colours = new int[2];
        float[][] taps = {{0.05f, 0.1f}, {0.4f, 0.6f}};
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    area.left + taps[i][0] * area.width(), area.top + taps[i][1] * area.height(), 0));
            colours[i] = picker.getColor();
            // The expected pixel scales each fraction by the size minus one; for a picture 201
            // pixels wide, 0.4 gives column 80.
            assertEquals(image.getPixel((int) (taps[i][0] * (image.getWidth() - 1)), (int) (taps[i][1] * (image.getHeight() - 1))), colours[i]);
        }
        // The two taps must give different colours, which shows the result follows the tap
        // position.
        assertNotEquals(colours[0], colours[1]);

        activity.findViewById(R.id.selectPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick uses request code 42 and ACTION_PICK.
        assertEquals(42, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        byte[] bytes = {1, 2, 3, 4, 5};
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        // Five bytes written to a cache file are returned as the picked photo's URI.
        Files.write(picked.toPath(), bytes);
        Uri photo = Uri.fromFile(picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        File cache = new File(activity.getFilesDir(), "photoframe_cache");
        // The picked content is copied byte for byte into photoframe_cache in the files directory.
        assertArrayEquals(bytes, Files.readAllBytes(cache.toPath()));

        offset.setChecked(false);
        // OK with the box unchecked must store use_offset as false.
        activity.findViewById(R.id.okButton).performClick();
        JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("com.gartalin.wallpaper:Frames", null));
        assertEquals(picker.getColor(), stored.getInt("color"));
        // The stored image is the copy's file URI, not the URI that was picked.
        assertEquals(Uri.fromFile(cache).toString(), stored.getString("image"));
        assertEquals(false, stored.getBoolean("use_offset"));
        // The exact stored JSON string is what gets sent to the wallpaper.Frames queue.
        assertTrue(ShadowVireJNI.calls().contains("sendEvent wallpaper.Frames 42 " + stored));
        assertTrue(activity.isFinishing());

        // A host created after saving must start the engine with the stored colour and offset
        // among its init arguments.
        WallpaperHost host = new WallpaperHost(false);
        String init = Arrays.toString(ShadowVireJNI.initArgs());
        assertTrue(init, init.contains("color, " + picker.getColor()) && init.contains("use_offset, false"));
        host.destroy();
    }

    @Test
    public void aTapOnThePictureTellsTheListenerThePickedColour() throws Exception {
        PhotoFrameConfiguration activity = Robolectric.buildActivity(PhotoFrameConfiguration.class).setup().get();
        ImageColorPickerView picker = activity.findViewById(R.id.colorPickerView);
        View content = activity.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        // A one-element array lets the lambda record the colour it hears.
        int[] heard = new int[1];
        picker.setOnColorChangedListener(colour -> heard[0] = colour);
        RectF area = ReflectionHelpers.getField(picker, "mColorRect");
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                area.left + 0.4f * area.width(), area.top + 0.6f * area.height(), 0));
        assertEquals(picker.getColor(), heard[0]);
    }
}
