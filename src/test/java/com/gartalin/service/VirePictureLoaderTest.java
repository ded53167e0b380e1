/*
 * Drives the picture loader through the engine's event bus. The first test writes a JPEG tagged
 * with an EXIF rotation and selects it with vire.select_picture. It then reads the
 * vire.texture_load reply that the loader leaves among ShadowVireJNI's recorded calls. The other
 * tests check that an https address that cannot be fetched still gets a failed reply, and that
 * cancelling a picture mid-fetch interrupts the loader thread so a queued picture is still
 * answered. Each test creates a WallpaperHost before sending any selection and destroys it at the
 * end.
 */
package com.gartalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.gartalin.engine.MainWindow;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireServiceList;
import com.gartalin.wallpaper.WallpaperHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** A photo asked for by the engine: loaded, turned upright, its palette answered, then handed over as a texture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirePictureLoaderTest {

    /**
     * Polls the recorded calls up to 200 times, 50 ms apart (about 10 s), because the reply is
     * produced off the test thread. The text from the call's first '{' onward is parsed as the
     * reply object. If no reply arrives, the failure message lists every recorded call.
     */
    private static JSONObject answer(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (String call : ShadowVireJNI.calls()) {
                // Replies for several pictures collect in the same call list, so the id in the
                // JSON is what picks the right one.
                if (call.startsWith("sendEvent vire.texture_load") && call.contains("\"id\":\"" + id + "\"")) {
                    return new JSONObject(call.substring(call.indexOf('{')));
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no vire.texture_load for " + id + " in " + ShadowVireJNI.calls());
    }

    @Test
    public void selectPictureLoadsItAndSlot40MakesItATexture() throws Exception {
        // Columns 0 to 149 are red-dominant and 150 to 199 blue, so red covers three quarters of
        // the 200x100 pixels.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) image.setRGB(x, y, x < 150 ? 0xdd1111 : 0x1111dd);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        ImageIO.write(image, "jpg", file);
        // The orientation is written into the saved file after ImageIO has produced it, so the
        // loader sees the rotation when it reads the file.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String uri = Uri.fromFile(file).toString();

        WallpaperHost host = new WallpaperHost(false);
        // Asks for a 50x50 load with a two-colour palette; answer then waits for the asynchronous
        // reply.
        VireEventSystem.sendEvent("vire.select_picture", 42,
                "{\"id\":\"a\",\"uri\":\"" + uri + "\",\"width\":50,\"height\":50,\"palette_size\":2}");
        JSONObject loaded = answer("a");
        assertTrue(loaded.getBoolean("success"));
        // With a 90 degree rotation the sizes are reported swapped: the 200x100 pixels come back
        // as original_width 100 and original_height 200.
        assertEquals(90, loaded.getInt("orientation"));
        assertEquals(100, loaded.getInt("original_width"));
        assertEquals(200, loaded.getInt("original_height"));
        // The first palette colour must be the red one (red above 150, blue below 100), and its
        // population must exceed the second's, matching the 3:1 pixel split.
        int first = loaded.getJSONArray("palette").getInt(0);
        assertTrue(Integer.toHexString(first), Color.red(first) > 150 && Color.blue(first) < 100);
        assertTrue(loaded.getJSONArray("populations").getInt(0) > loaded.getJSONArray("populations").getInt(1));

        // Slot 40 is called with the same uri and id plus handle 7; the recorded bitmapToTexture 7
        // shows the picture was uploaded under that handle.
        ShadowVireJNI.invokeSlot(40, uri, "a", 7L, 50, 50, false);
        assertTrue(ShadowVireJNI.calls().contains("bitmapToTexture 7"));

        // A file that does not exist still gets a reply, with success false, rather than none.
        VireEventSystem.sendEvent("vire.select_picture", 42,
                "{\"id\":\"b\",\"uri\":\"file:///none/missing.jpg\",\"width\":50,\"height\":50}");
        assertEquals(false, answer("b").getBoolean("success"));
        host.destroy();
    }

    /**
     * Sends a 50x50 selection; repeating an id and uri with cancel true is how the third test
     * stops a load in progress.
     */
    private static void select(String id, String uri, boolean cancel) {
        VireEventSystem.sendEvent("vire.select_picture", 42, "{\"id\":\"" + id + "\",\"uri\":\"" + uri
                + "\",\"width\":50,\"height\":50,\"cancel\":" + cancel + "}");
    }

    @Test
    public void securePictureAddressIsFetchedFromTheWeb() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        // A loopback socket that accepts the connection and closes it with no TLS handshake, so
        // the https fetch can only fail. The 5 s timeout stops accept from blocking if no
        // connection comes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            select("s", "https://127.0.0.1:" + server.getLocalPort() + "/photo.jpg", false);
            server.accept().close();
        }
        assertEquals(false, answer("s").getBoolean("success"));
        host.destroy();
    }

    @Test
    public void cancellingThePictureBeingLoadedLetsTheQueuedOnesLoad() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queued.jpg");
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", file);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // asked opens once the server has the slow request; answer holds that response back,
        // keeping the loader busy on slow while queued waits behind it.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            exchange.close();
        });
        server.start();
        WallpaperHost host = new WallpaperHost(false);
        select("slow", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.jpg", false);
        select("queued", Uri.fromFile(file).toString(), false);
        // Waiting here makes sure slow is in progress before it is cancelled.
        asked.await();
        // The loader's private thread is read by reflection so the test can wait for the interrupt
        // that the cancel causes.
        Thread loader = ReflectionHelpers.getField(VireServiceList.getRunningService("VirePictureLoader"), "loaderThread");
        select("slow", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.jpg", true);
        // The held response is released only after the interrupt; queued must then succeed, which
        // shows the loader moved past the cancelled fetch.
        MainWindow.await(loader::isInterrupted);
        answer.countDown();
        assertTrue(answer("queued").getBoolean("success"));
        host.destroy();
        server.stop(0);
    }
}
