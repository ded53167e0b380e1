/*
 * Drives the billing component that MainWindow registers by pushing JSON operations onto
 * VireInAppBilling.EVENT_QUEUE_NAME through MainWindow.fromEngine, and collects its JSON replies
 * from the LUA subject with a listener that feeds a blocking queue. IabHelper's static setters
 * decide availability, product details and whether a purchase is recorded, and they are set before
 * the step that depends on them. The reply helper alternates idling the main looper with short
 * polls of the queue until a deadline, so a null reply means none arrived in time. The tests cover
 * product registration, a query refused and then retried, and unpaid and paid purchases.
 */
package com.gartalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.gartalin.engine.MainWindow;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Billing as the main window registers it, against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class VireInAppBillingTest {
	private static final String LUA = "vire.engine.in_app_billing_lua";
	/**
	 * Filled by the probe's onEvent; a blocking queue lets reply poll with a timeout.
	 */
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private final VireEventListener probe = new VireEventListener() {
		public void onIgnore(String subject) {}
		public void onListening(String subject) {}
		public void onEvent(String subject, VireEvent event) throws Throwable {
			// The event bytes are decoded with the default charset and parsed as JSON; a non-JSON
			// payload would throw out of onEvent.
			replies.add(new JSONObject(new String(event.data)));
		}
	};
	private MainWindow main;

	@Before
	public void openWindow() throws Exception {
		ShadowVireJNI.reset();
		// Availability and SKU details are set before MainWindow is built, so the billing
		// component sees them from the start.
		IabHelper.setAvailable(true);
		IabHelper.setSkuDetails(new SkuDetails("frame.gold", "1.99 EUR", "Gold frame", "A golden frame"));
		main = new MainWindow();
		VireEventSystem.registerListener(LUA, probe);
	}

	@After
	public void closeWindow() throws Exception {
		// Unregistering before closing keeps the probe off the static event system, so it does not
		// collect replies in a later test.
		VireEventSystem.unregisterListener(LUA, probe);
		main.close();
	}

	private void send(String json) throws Exception {
		// Injects the JSON as if the engine had sent it on the billing queue.
		MainWindow.fromEngine(VireInAppBilling.EVENT_QUEUE_NAME, json);
	}

	private JSONObject reply(long waitMs) throws Exception {
		// Idles the main looper and then polls for 20 ms, repeating until waitMs has passed; it
		// returns null if nothing arrived.
		for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject json = replies.poll(20, TimeUnit.MILLISECONDS);
			if (json != null)
				return json;
		}
		return null;
	}

	@Test
	public void answersTheProductsAndRetriesARefusedQuery() throws Exception {
		// frame.unknown has no SKU details, so only frame.gold appears in the products map, with
		// purchased false.
		send("{\"operation\":\"register_products\",\"products\":[\"frame.gold\",\"frame.unknown\"]}");
		assertEquals("{\"frame.gold\":{\"price\":\"1.99 EUR\",\"title\":\"Gold frame\",\"description\":\"A golden frame\","
				+ "\"purchased\":false}}", reply(5000).getJSONObject("products").toString());

		IabHelper.setAvailable(false);
		send("{\"operation\":\"refresh_inventory\"}");
		// While billing is unavailable the refresh gets no reply within 500 ms.
		assertNull(reply(500));
		IabHelper.setAvailable(true);
		// Advancing the looper clock by one second runs the work scheduled in that time, so the
		// refused query is retried now that billing is available.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("refresh_inventory", reply(5000).getString("operation"));
	}

	@Test
	public void aPurchaseIsUnpaidUnlessTheTestSetIt() throws Exception {
		send("{\"operation\":\"register_products\",\"products\":[\"frame.gold\"]}");
		// The registration reply is drained so that the next reply read belongs to the purchase.
		reply(5000);
		send("{\"operation\":\"purchase\",\"id\":\"frame.gold\"}");
		assertEquals("{\"operation\":\"purchase_done\",\"ok\":false,\"id\":\"frame.gold\"}", reply(5000).toString());
		// A purchase_done is followed by a second reply, drained here so that the paid attempt
		// starts with an empty queue.
		reply(5000);

		IabHelper.setPurchase(new Purchase("frame.gold"));
		send("{\"operation\":\"purchase\",\"id\":\"frame.gold\"}");
		assertEquals("{\"operation\":\"purchase_done\",\"ok\":true,\"id\":\"frame.gold\"}", reply(5000).toString());
		// After a recorded purchase, the reply following purchase_done lists frame.gold as
		// purchased.
		assertEquals(true, reply(5000).getJSONObject("products").getJSONObject("frame.gold").getBoolean("purchased"));
	}
}
