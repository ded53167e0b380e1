// Stand-in for the IabHelper class of Google's in-app billing helper (com.android.vending.billing.util). No store is reached
// and the stand-in answers unpaid: a product has details only when a test's own call set them (setSkuDetails), nothing is
// owned and a purchase fails unless a test's own call set it (setPurchase); setAvailable(false) makes the service refuse.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.InventoryQueryTask;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List purchases, List results);
    }

    static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
    static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
    static volatile boolean sAvailable = true;

    public static synchronized void setSkuDetails(SkuDetails details) { sProducts.put(details.getSku(), details); }
    public static synchronized void setPurchase(Purchase purchase) { sPurchases.put(purchase.getSku(), purchase); }
    public static void setAvailable(boolean available) { sAvailable = available; }

    public boolean mDisposed = false;
    public boolean mAsyncInProgress = false;
    public String mAsyncOperation = "";
    boolean mDebugLog = false;
    // The store's answers arrive on the main thread.
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored; the library's helper keeps them to bind the billing service and
     * check signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * A repeated setup does not throw here, unlike the library's helper.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(sAvailable ? new IabResult(0, "Setup successful.")
                        : new IabResult(3, "Billing service unavailable."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws IabException {
        if (!sAvailable) throw new IabException(3, "Billing service unavailable.");
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            inv.mPurchaseMap.putAll(sPurchases);
            if (querySkuDetails) {
                // Only the listed products get details; the library's query adds the owned
                // products' details too.
                for (Object sku : moreSkus) {
                    SkuDetails details = sProducts.get(sku);
                    if (details != null) inv.mSkuMap.put((String) sku, details);
                }
            }
        }
        return inv;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreSkus, QueryInventoryFinishedListener listener) {
        // Nothing checks that setup finished or that another operation is running; the library's
        // helper throws IllegalStateException for either.
        mAsyncInProgress = true;
        mAsyncOperation = "refresh inventory";
        new Thread(new InventoryQueryTask(this, querySkuDetails, moreSkus, listener, new Handler())).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
            String extraData) {
        final Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = sAvailable ? sPurchases.get(sku) : null;
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(purchase != null ? new IabResult(0, "Success")
                        : new IabResult(1, "Purchase not paid."), purchase);
            }
        });
    }

    // The stand-in starts no store activity, so no activity result is its own.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }
}
