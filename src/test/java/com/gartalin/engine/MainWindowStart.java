package com.gartalin.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start: the app's main window as the launcher opens it, with the engine and event services bound the way
 * the system binds them. Run with: mvn -q test -Dtest=MainWindowStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainWindowStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The weather API stand-in on this machine, where the weather setting points
        com.gartalin.service.WeatherServer weather = new com.gartalin.service.WeatherServer();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weather_server_url", weather.baseUrl()).commit();
        MainWindow main = new MainWindow();
        VireActivity activity = main.activity;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        System.out.println("== reached the engine (ShadowVireJNI log):");
        for (String call : ShadowVireJNI.calls()) {
            if (!call.startsWith("render") && !call.startsWith("getEventCount") && !call.startsWith("updateEngine")) {
                System.out.println("   " + call);
            }
        }
        System.out.println("== engine view alpha " + activity.getView().getAlpha());

        // The window is translucent; black stands for what lies behind it
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        File file = new File(System.getProperty("aapt.gen"), "../main-window.png").getCanonicalFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);

        main.close();
    }
}
