/*
 * Handles the billing library's purchase-finished callback. It clears the query block and reports
 * the result to the engine as a purchase_done JSON event carrying a success flag and the pending
 * purchase id. It then clears the pending purchase and queries the inventory again.
 */
package app.ui;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.service.VireInAppBilling;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFinishedListener implements
        IabHelper.OnIabPurchaseFinishedListener {
    private VireInAppBilling billing;

    public PurchaseFinishedListener(VireInAppBilling b) {
        billing = b;
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result,
                                            Purchase purchase)
    {
        VireInAppBilling.clearQueryBlocked(billing);
        boolean success = true;
        if (result.isFailure()) {
            Log.e("VireInAppBillingManager", "Error purchasing: " + result);
            success = false;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("operation", "purchase_done");
            params.put("ok", success);
            // The pending id is read here, before clearPendingPurchase runs below, so the event
            // names the purchase it answers.
            params.put("id", VireInAppBilling.getPendingPurchase(billing));
            String data = params.toString();
            VireEventSystem.sendEvent("vire.engine.in_app_billing_lua", 42, data);
        } catch (JSONException e) {
            // A JSON build failure only logs; no event is sent, but the pending purchase is still
            // cleared and the inventory queried.
            Log.e("VireInAppBillingManager", "Failed creating in-app JSON purchase_done response! (" + e.getMessage() + ")");
        }

        VireInAppBilling.clearPendingPurchase(billing);
        billing.queryInventory();
    }
}
