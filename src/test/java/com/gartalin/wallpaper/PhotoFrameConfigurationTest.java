package com.gartalin.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
        assertEquals(0xff003468, picker.getColor());
        assertTrue(offset.isChecked());

        View content = activity.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.color_picker_image);
        long now = SystemClock.uptimeMillis();
        float x = picker.getWidth() / 3f, y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), picker.getColor());

        activity.findViewById(R.id.selectPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(42, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        byte[] bytes = {1, 2, 3, 4, 5};
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), bytes);
        Uri photo = Uri.fromFile(picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        File cache = new File(activity.getFilesDir(), "photoframe_cache");
        assertArrayEquals(bytes, Files.readAllBytes(cache.toPath()));

        offset.setChecked(false);
        activity.findViewById(R.id.okButton).performClick();
        JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("com.gartalin.wallpaper:Frames", null));
        assertEquals(picker.getColor(), stored.getInt("color"));
        assertEquals(Uri.fromFile(cache).toString(), stored.getString("image"));
        assertEquals(false, stored.getBoolean("use_offset"));
        assertTrue(ShadowVireJNI.calls().contains("sendEvent wallpaper.Frames 42 " + stored));
        assertTrue(activity.isFinishing());

        WallpaperHost host = new WallpaperHost(false);
        String init = Arrays.toString(ShadowVireJNI.initArgs());
        assertTrue(init, init.contains("color, " + picker.getColor()) && init.contains("use_offset, false"));
        host.destroy();
    }
}
