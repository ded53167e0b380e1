/*
 * Handles the end of in-app billing setup. On success it marks setup complete and, if a query was
 * requested while setup ran, reissues that inventory query.
 */
package app.ui;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.gartalin.service.VireInAppBilling;

//Listener for In App billing setup
public final class BillingSetupListener implements IabHelper.OnIabSetupFinishedListener {
	private VireInAppBilling billing;

	public BillingSetupListener( VireInAppBilling _billing ) {
		billing = _billing;
	}
	
	public final void onIabSetupFinished( IabResult result ) {
		if ( !result.isSuccess() ) {
			Log.e( "VireInAppBillingManager", "In app billing setup failed!" );
			// Returns without marking setup complete.
			return;
		}
		
		VireInAppBilling.markSetupComplete( billing );
		
		//Requested inventory query during setup?
		if ( VireInAppBilling.isQueryInProgress( billing ) ) {
			VireInAppBilling.clearQueryInProgress( billing );
			billing.queryInventory();
		}
	}
}
