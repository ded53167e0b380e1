package com.gartalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireViewInterface;
import com.gartalin.wallpaper.WallpaperHost;
import com.gartalin.widget.IVireWidgetCallbackInterface;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Billing as the main window registers it, against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class VireInAppBillingTest {
	private static final String LUA = "vire.engine.in_app_billing_lua";
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private final VireEventListener probe = new VireEventListener() {
		public void onIgnore(String subject) {}
		public void onListening(String subject) {}
		public void onEvent(String subject, VireEvent event) throws Throwable {
			replies.add(new JSONObject(new String(event.data)));
		}
	};
	@Rule public TestName test = new TestName();
	private ActivityController<VireActivity> window;
	private ServiceController<VireViewInterface> engineService;

	@Before
	public void startEngine() throws Exception {
		WallpaperHost.newProcess();
		IabHelper.setAvailable(!test.getMethodName().equals("retriesARefusedSetup"));
		IabHelper.setSkuDetails(new SkuDetails("frame.gold", "1.99 EUR", "Gold frame", "A golden frame"));
		window = Robolectric.buildActivity(VireActivity.class).create();
		engineService = Robolectric.buildService(VireViewInterface.class).create();
		engineService.get().initializeEngine("{}", new IVireWidgetCallbackInterface.Stub() {
			@Override public boolean isAlive() { return true; }
		});
		shadowOf(Looper.getMainLooper()).idle();
		VireEventSystem.registerListener(LUA, probe);
	}

	@After
	public void stopEngine() {
		VireEventSystem.unregisterListener(LUA, probe);
		engineService.destroy();
		window.destroy();
	}

	private void send(String json) {
		VireEventSystem.sendEvent(VireInAppBilling.EVENT_QUEUE_NAME, 42, json);
	}

	private JSONObject reply(long waitMs) throws Exception {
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
		send("{\"operation\":\"register_products\",\"products\":[\"frame.gold\",\"frame.unknown\"]}");
		assertEquals("{\"frame.gold\":{\"price\":\"1.99 EUR\",\"title\":\"Gold frame\",\"description\":\"A golden frame\","
				+ "\"purchased\":false}}", reply(5000).getJSONObject("products").toString());

		IabHelper.setAvailable(false);
		send("{\"operation\":\"refresh_inventory\"}");
		assertNull(reply(500));
		IabHelper.setAvailable(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("refresh_inventory", reply(5000).getString("operation"));
	}

	@Test
	public void retriesARefusedSetup() throws Exception {
		send("{\"operation\":\"register_products\",\"products\":[\"frame.gold\"]}");
		assertNull(reply(500));
		IabHelper.setAvailable(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(false, reply(5000).getJSONObject("products").getJSONObject("frame.gold").getBoolean("purchased"));
	}

	@Test
	public void aPurchaseIsUnpaidUnlessTheTestSetIt() throws Exception {
		send("{\"operation\":\"register_products\",\"products\":[\"frame.gold\"]}");
		reply(5000);
		send("{\"operation\":\"purchase\",\"id\":\"frame.gold\"}");
		assertEquals("{\"operation\":\"purchase_done\",\"ok\":false,\"id\":\"frame.gold\"}", reply(5000).toString());
		reply(5000);

		IabHelper.setPurchase(new Purchase("frame.gold"));
		send("{\"operation\":\"purchase\",\"id\":\"frame.gold\"}");
		assertEquals("{\"operation\":\"purchase_done\",\"ok\":true,\"id\":\"frame.gold\"}", reply(5000).toString());
		assertEquals(true, reply(5000).getJSONObject("products").getJSONObject("frame.gold").getBoolean("purchased"));
	}
}
