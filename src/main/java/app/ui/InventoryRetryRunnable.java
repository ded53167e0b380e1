/*
 * Retry step posted by BillingInventoryListener after a failed query: it logs the delay and asks
 * the same billing object to query again.
 */
package app.ui;

import android.util.Log;

import com.gartalin.service.VireInAppBilling;

final class InventoryRetryRunnable implements Runnable {
	private BillingInventoryListener listener;
	
	InventoryRetryRunnable( BillingInventoryListener _listener ) {
		listener = _listener;
	}
	
	public final void run() {
		// The logged value is already the next delay, because the listener raised it right after
		// posting this runnable.
		Log.e( "VireInAppBillingManager", "Retry inventory query (retry interval was: " +  VireInAppBilling.getRetryDelayMs( listener.billing ) + ")" );
		listener.billing.queryInventory();
	}
}
