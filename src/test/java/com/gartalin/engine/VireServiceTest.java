/*
 * Binds a VireMsgClient to VireService under Robolectric and checks that each message it sends
 * shows up as an event on the "core.inbox" subject, which MainWindow.last reads back. The service
 * is built and created through a ServiceController, and its own onBind binder is registered with
 * the shadow application so that binding this intent connects to it. The main looper is idled
 * after binding and after every send, and the assertions read the resulting state only after that.
 * The test ends by unbinding, after which send reports failure, and then destroys the service.
 */
package com.gartalin.engine;

import static com.gartalin.engine.MainWindow.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartalin.tools.VireMsgClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VireServiceTest {
    @Test
    public void boundClientMessagesArriveAsInboxEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VireService.class).setPackage(app.getPackageName());
        ServiceController<VireService> service = Robolectric.buildService(VireService.class, intent).create();
        // Registering the service's binder for this intent lets client.bind() resolve to this
        // VireService instance; without it the bind would not reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, VireService.class),
                service.get().onBind(intent));
        VireMsgClient client = new VireMsgClient(app);
        assertTrue(client.bind());
        // The connection callback runs on the main looper, so client.bound is checked only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.bound);

        Bundle mail = new Bundle();
        mail.putInt(VireService.VIRE_MSG_ID, 7);
        mail.putString(VireService.VIRE_MSG_SENDER, "ann@example.org");
        mail.putString(VireService.VIRE_MSG_SUBJECT, "Hello");
        assertTrue(client.send(VireService.VIRE_MSG_ADD, mail));
        shadowOf(Looper.getMainLooper()).idle();
        // last returns the newest event recorded for the subject; only id, sender and subject were
        // put in the bundle, which is why the event carries no "body" key.
        JSONObject added = last("core.inbox");
        assertEquals(VireService.VIRE_MSG_ADD, added.getInt("what"));
        assertEquals(7, added.getInt("id"));
        assertEquals("ann@example.org", added.getString("sender"));
        assertEquals("Hello", added.getString("subject"));
        assertFalse(added.has("body"));

        Bundle gone = new Bundle();
        gone.putInt(VireService.VIRE_MSG_ID, 7);
        // A removal needs only the message id; the event echoes it back with the remove code.
        client.send(VireService.VIRE_MSG_REMOVE, gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VireService.VIRE_MSG_REMOVE, last("core.inbox").getInt("what"));
        assertEquals(7, last("core.inbox").getInt("id"));

        client.unbind();
        assertFalse(client.bound);
        // Once unbound, send returns false instead of delivering the bundle.
        assertFalse(client.send(VireService.VIRE_MSG_ADD, mail));
        service.destroy();
    }
}
