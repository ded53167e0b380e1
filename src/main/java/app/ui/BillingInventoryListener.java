/*
 * Receives inventory query results for VireInAppBilling and turns them into one JSON event for the
 * script side. A failed query schedules an InventoryRetryRunnable with a growing delay. A
 * successful query resets that delay and reports price, title, description and purchase state for
 * each registered product.
 */
package app.ui;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.service.VireInAppBilling;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

//Listener for In App billing product inventory updates
public final class BillingInventoryListener implements IabHelper.QueryInventoryFinishedListener {
	final VireInAppBilling billing;

	public BillingInventoryListener( VireInAppBilling _billing ) {
		billing = _billing;
	}
	
	public final void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
		// The in-progress flag is cleared first, on both success and failure, so the retry or a
		// later refresh can start a new query.
		VireInAppBilling.clearQueryInProgress( billing );
		
		if ( result.isFailure() ) {
			Log.e( "VireInAppBillingManager", "In app inventory query failed!" );
			//Retry with a growing delay, capped at one minute
			VireInAppBilling.getMainHandler( billing ).postDelayed( new InventoryRetryRunnable( this ), VireInAppBilling.getRetryDelayMs( billing ) );
			VireInAppBilling.setRetryDelayMs( billing, VireInAppBilling.getRetryDelayMs( billing ) + 1000 );
			if ( VireInAppBilling.getRetryDelayMs( billing ) > 60000 ) VireInAppBilling.setRetryDelayMs( billing, 60000 );
			return;
		} else {
			// Any success resets the backoff, so the next failure waits 1 s again.
			VireInAppBilling.setRetryDelayMs( billing, 1000 );
		}
		
		//Create response and send as event
		try {
			JSONObject responseMessage = new JSONObject();
			responseMessage.put( "operation", "refresh_inventory" );

			//Create products JSON
			if ( VireInAppBilling.getSkuList( billing ) != null ) {
				JSONObject skuProductList = new JSONObject();
				// Only registered ids that have details in the inventory appear in the output; the
				// others are silently omitted.
				for ( String productId : (HashSet<String>)VireInAppBilling.getSkuList( billing ) ) {
					SkuDetails skuDetails = inventory.getSkuDetails( productId );
					if ( skuDetails != null ) {
						JSONObject skuDetailsJson = new JSONObject();
						skuDetailsJson.put( "price", skuDetails.getPrice() )
							.put( "title", skuDetails.getTitle() )
							.put( "description", skuDetails.getDescription() )
							.put( "purchased", inventory.hasPurchase( productId ) );
						skuProductList.put( productId, skuDetailsJson );
					}
				}
				responseMessage.put( "products", skuProductList );
			} else {
				// With no registered products, no event is sent at all.
				Log.w( "VireInAppBillingManager", "No registered products and requesting inventory of them?!" );
				return;
			}
			
			//Send event to lua
			VireEventSystem.sendEvent( "vire.engine.in_app_billing_lua",
									42, responseMessage.toString() );
		} catch ( JSONException e ) {
			Log.e( "VireInAppBillingManager", "Failed creating in-app JSON response! ("+e.getMessage()+")" );
		}
	}
}
