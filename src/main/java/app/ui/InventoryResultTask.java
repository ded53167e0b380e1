package app.ui;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

/**
 * Hands the result of an inventory query to its listener on the handler's thread.
 */
final class InventoryResultTask implements Runnable {
    private InventoryQueryTask task;
    
    private IabResult result;
    
    private Inventory inventory;
    
    InventoryResultTask(InventoryQueryTask task, IabResult result, Inventory inventory) {
        this.task = task;
        this.result = result;
        this.inventory = inventory;
    }
    
    @Override
    public final void run() {
        this.task.listener.onQueryInventoryFinished(this.result, this.inventory);
    }
}
