/*
 * Connects the engine's in-app billing event queue to an IabHelper. init registers for the queue
 * and starts helper setup. Each event's bytes become text, which BillingEventRunnable receives on
 * the UI thread. queryInventory starts an asynchronous inventory query that reports to
 * inventoryListener. The flags setupComplete, queryInProgress and queryBlocked decide whether a
 * query may start, and the static accessors at the end let classes in app.ui read and change that
 * shared state.
 */
package com.gartalin.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.ui.BillingEventRunnable;
import app.ui.BillingInventoryListener;
import app.ui.BillingSetupListener;
import app.ui.PurchaseFinishedListener;

public class VireInAppBilling implements VireEventListener, VireServiceComponent {
    public static final String EVENT_QUEUE_NAME = "vire.engine.in_app_billing";
    /**
     * Both listeners are built with this instance, so they hold a reference back to this billing
     * object.
     */
    public PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener(this);
    private BillingInventoryListener inventoryListener = new BillingInventoryListener(this);
    private VireGLEngine engine = null;
    public String pendingPurchase = null;
    public boolean setupComplete = false;
    public boolean queryInProgress = false;
    public boolean queryBlocked = false;
    public IabHelper billingHelper = null;
    private HashSet skuList = null;
    private Handler mainHandler = new Handler();
    /**
     * Starting retry delay in milliseconds; it is read and replaced only through getRetryDelayMs
     * and setRetryDelayMs.
     */
    private int retryDelayMs = 1000;

    public void init(VireGLEngine engine) {
        this.engine = engine;
        this.engine.addListenerForRenderer(EVENT_QUEUE_NAME, this);
        // The helper exists only between init and deinit, and handleActivityResult and
        // queryInventory dereference it, so calling them after deinit throws NullPointerException.
        this.billingHelper = new IabHelper(engine.getContext(), "");
        this.billingHelper.enableDebugLogging(true);
        try {
            // Any exception from setup is swallowed, which leaves setupComplete false.
            this.billingHelper.startSetup(new BillingSetupListener(this));
        } catch (Exception e) {
        }
    }

    public void deinit() {
        // The instance leaves the queue before the helper is disposed, so new events stop arriving
        // before the helper goes away.
        this.engine.removeListenerForRenderer(EVENT_QUEUE_NAME, this);
        this.billingHelper.dispose();
        this.billingHelper = null;
        this.engine = null;
    }

    public void pause() {
    }

    public void resume() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onListening(String queue) {
    }

    public void onIgnore(String queue) {
    }

    public void onEvent(String queue, VireEvent event) {
        // The event bytes are decoded with the platform default charset and handed as JSON text to
        // BillingEventRunnable.
        String json = new String(event.data);
        Activity activity = VireGLEngine.getActivity();
        // With no current activity the event is logged and dropped, not retried.
        if (activity == null) {
            Log.w("VireInAppBillingManager", "No current activity, skipping event!");
            return;
        }
        activity.runOnUiThread(new BillingEventRunnable(this, json));
    }

    public void queryInventory() {
        // While a query is running or blocked, a call does nothing.
        if (!this.queryInProgress && !this.queryBlocked) {
            // The flag is set before setupComplete is checked. If setup has not finished, no query
            // starts, yet queryInProgress stays true, so later calls return early until
            // clearQueryInProgress resets it.
            this.queryInProgress = true;
            if (this.setupComplete) {
                List additionalSkuList = null;
                if (this.skuList != null) {
                    additionalSkuList = new ArrayList(this.skuList);
                    for (Object sku : additionalSkuList) {
                    }
                }
                // The first argument asks for SKU details only when an SKU set exists; with a null
                // skuList the inventory is queried without extra SKUs.
                this.billingHelper.queryInventoryAsync(additionalSkuList != null, additionalSkuList, this.inventoryListener);
            }
        }
    }

	/**
	 * These static accessors return the value just assigned, so clearQueryBlocked always returns
	 * false and clearPendingPurchase always returns null.
	 */
	public static boolean clearQueryBlocked(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.queryBlocked = false;
	}

	public static String getPendingPurchase(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.pendingPurchase;
	}

	public static String clearPendingPurchase(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.pendingPurchase = null;
	}

	public static int getRetryDelayMs(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.retryDelayMs;
	}

	public static HashSet getSkuList(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.skuList;
	}

	public static boolean clearQueryInProgress(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.queryInProgress = false;
	}

	public static Handler getMainHandler(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.mainHandler;
	}

	public static boolean isQueryInProgress(VireInAppBilling vireInAppBilling) {
		return vireInAppBilling.queryInProgress;
	}

	public static int setRetryDelayMs(VireInAppBilling vireInAppBilling, int newDelay) {
		return vireInAppBilling.retryDelayMs = newDelay;
	}

	public static HashSet setSkuList(VireInAppBilling vireInAppBilling, HashSet skus) {
		return vireInAppBilling.skuList = skus;
	}

	/**
	 * Always returns true, whatever the previous state.
	 */
	public static boolean markSetupComplete(VireInAppBilling billing) {
		billing.setupComplete = true;
		return true;
	}
}
