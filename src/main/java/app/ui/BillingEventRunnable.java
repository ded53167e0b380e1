/*
 * Carries one JSON billing event and, when run, dispatches on its operation field to a purchase,
 * an inventory refresh, or product registration on the shared VireInAppBilling object. The
 * queryBlocked, queryInProgress and setupComplete flags it reads are shared with the billing
 * listeners.
 */
package app.ui;

import android.util.Log;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.service.VireInAppBilling;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Launch billing transactions in a separate thread / event chain
public final class BillingEventRunnable implements Runnable {
	private VireInAppBilling billing;
	private String eventJson;

	public BillingEventRunnable( VireInAppBilling _billing, String _eventJson ) {
		billing = _billing;
		eventJson = _eventJson;
	}
	
	/**
	 * Parsing happens here, not in the constructor, so malformed JSON is only reported when the
	 * runnable executes.
	 */
	public final void run() {
		try {
			JSONObject jsonEvent = new JSONObject( eventJson );
			String operation = jsonEvent.getString( "operation" );
			
			//Start purchase procedure
			if ( operation.equals( "purchase" ) ) {
				String skuId = jsonEvent.getString( "id" );
				VireActivity activity = VireGLEngine.getActivity();
				// Both conditions must hold; otherwise the request is logged and dropped, not
				// queued for later.
				if ( billing.setupComplete && activity != null ) {
					//Only one purchase flow or inventory request at a time
					if ( !billing.queryBlocked && !billing.queryInProgress ) {
						// The block flag is set before launching the flow, so any purchase event
						// arriving meanwhile takes the warning branch.
						billing.queryBlocked = true;
						billing.pendingPurchase = skuId;
						// Passes 16 as the request code and an empty extra-data string to the
						// helper.
						billing.billingHelper.launchPurchaseFlow( activity, skuId, 16, billing.purchaseListener, "" );
					} else {
						Log.w( "VireInAppBillingManager", "Ignoring purchase request for id " + skuId
								+ " since previous purchase flow or inventory request hasn't finished yet!" );
					}
				} else {
					Log.e( "VireInAppBillingManager", "Purchase flow cannot be started before setup is completed succesfully!" );
				}
			} else if ( operation.equals( "refresh_inventory" ) ) { //Fetch inventory
				billing.queryInventory();
			} else if ( operation.equals( "register_products" ) ) {
				JSONArray productList = jsonEvent.getJSONArray( "products" );
				// Creates the set on first registration; because it is a HashSet, registering an
				// id twice keeps one entry.
				if ( VireInAppBilling.getSkuList( billing ) == null ) VireInAppBilling.setSkuList( billing, new HashSet<String>() );
				for ( int i = 0; i < productList.length(); i++ ) {
					String skuId = productList.getString( i );
					VireInAppBilling.getSkuList( billing ).add( skuId );
				}
				//Fetch inventory to verify purchases made previously
				billing.queryInventory();
			} else {
				Log.w( "VireInAppBillingManager", "Unknown in app billing event!" );
			}
		} catch ( JSONException e ) {
			Log.e( "VireInAppBillingManager", "Malformed in app billing event! ("+e.getMessage()+")" );
		}
	}
}
