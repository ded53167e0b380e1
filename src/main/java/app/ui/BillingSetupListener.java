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
	
	/**
	 * On failure, setup is not marked complete, any pending query stays pending and setup is
	 * tried again after the retry delay.
	 */
	public final void onIabSetupFinished( IabResult result ) {
		if ( !result.isSuccess() ) {
			Log.e( "VireInAppBillingManager", "In app billing setup failed!" );
			// Tried again later; a pending query runs once setup succeeds.
			VireInAppBilling.getMainHandler( billing ).postDelayed( new Runnable() {
				public final void run() {
					billing.billingHelper.startSetup( BillingSetupListener.this );
				}
			}, VireInAppBilling.getRetryDelayMs( billing ) );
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
