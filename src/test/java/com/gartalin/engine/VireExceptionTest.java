/*
 * Checks the report screen from end to end. A fault signalled twice through slot 32 must start
 * VireExceptionActivity only once. The screen then shows the fault's subject. Its buttons write
 * thread traces and a copy of the log dump under external storage, start a send intent carrying
 * the log file, and close the screen. Destroying the screen afterwards must remove the dump and
 * trace files it left in the log folder.
 */
package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The report screen as the running engine opens it when it signals a fault. */
@RunWith(RobolectricTestRunner.class)
public class VireExceptionTest {
    /**
     * Reads the whole file with the platform default charset. The text checked here is plain
     * ASCII.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void signalOpensTheReportOnceAndItsButtonsCopySendAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVireJNI.reset();
        MainWindow main = new MainWindow();
        // The engine signals a render thread deadlock in EGL init through slot 32, twice
        ShadowVireJNI.invokeSlot(32, 17476);
        ShadowVireJNI.invokeSlot(32, 17476);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VireExceptionActivity.class.getName(), opened.getComponent().getClassName());
        // The second signal for the same fault must not start a second report.
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<VireExceptionActivity> controller = Robolectric.buildActivity(VireExceptionActivity.class, opened).setup();
        VireExceptionActivity activity = controller.get();
        assertEquals("Deadlock : RENDER_THREAD (EGL init?)", ((TextView) activity.findViewById(R.id.exceptionSubject)).getText().toString());
        String root = Environment.getExternalStorageDirectory().toString();
        File logs = new File(root + VireException.VIRE_PATH);
        // The host has no logcat: the dump the activity would have written is put in its place.
        Files.write(new File(logs, VireException.LOGCAT_OUTPUT).toPath(), "a log line\n".getBytes());

        activity.findViewById(R.id.stackTraceButton).performClick();
        // The trace dump goes to vire_dumps in the storage root. The tab-and-at stack frame marker
        // shows that real thread traces were written.
        assertTrue(read(new File(root, "vire_dumps/vire_thread_traces.txt")).contains("\tat "));
        activity.findViewById(R.id.logCatButton).performClick();
        // The log button copies the dump placed above into vire_dumps unchanged. It also shows the
        // full path of the copy on screen.
        assertEquals("a log line\n", read(new File(root, "vire_dumps/vire_logcat.txt")));
        assertEquals(root + "/vire_dumps/vire_logcat.txt", ((TextView) activity.findViewById(R.id.sdcardFile)).getText().toString());

        activity.findViewById(R.id.emailButton).performClick();
        // The send intent is read from EXTRA_INTENT of the started intent. Its stream must be the
        // log file in the log folder.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@localhost", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(new File(logs, VireException.LOGCAT_OUTPUT)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.exceptionExit).performClick();
        assertTrue(activity.isFinishing());
        // The files are checked after destroy, so their removal happens while the activity is
        // being torn down.
        controller.pause().stop().destroy();
        assertFalse(new File(logs, VireException.LOGCAT_OUTPUT).exists());
        assertFalse(new File(logs, VireException.THREAD_TRACE_OUTPUT).exists());
        main.close();
    }
}
