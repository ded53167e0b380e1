package app.ui;

import android.os.Handler;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

import java.util.List;

/**
 * Task to load local inventory.
 */
public final class InventoryQueryTask implements Runnable {
    private IabHelper helper;
    
    private boolean querySkuDetails;
    
    private List skus;
    
    final IabHelper.QueryInventoryFinishedListener listener;
    
    private Handler handler;
    
    /**
     * Initialize the task.
     * 
     * @param helper
     *            The helper.
     * 
     * @param querySkuDetails
     *            Whether to query additional SKU data.
     * 
     * @param skus
     *            The SKU list.
     * 
     * @param listener
     *            The callback.
     * 
     * @param handler
     *            The handler for concurrency.
     */
    public InventoryQueryTask(IabHelper helper, boolean querySkuDetails, List skus,
            IabHelper.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }
    
    @Override
    public final void run() {
        // The result defaults to success with code 0. An IabException replaces it and leaves inv
        // null.
        IabResult result = new IabResult(0,
                "Inventory refresh successful.");
        Inventory inv = null;
        try {
            inv = this.helper.queryInventory(this.querySkuDetails, this.skus);
        } catch (IabException ex) {
            result = ex.getResult();
        }
        // end the asynchronous operation
        this.helper.mAsyncOperation = "";
        this.helper.mAsyncInProgress = false;
        // The result is delivered on the handler's thread, and only if the helper is not disposed
        // and a listener exists.
        if ((!this.helper.mDisposed) && (this.listener != null)) {
            handler.post(new InventoryResultTask(this, result, inv));
        }
    }
}
