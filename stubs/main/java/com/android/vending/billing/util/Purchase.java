// Stand-in for the Purchase class of Google's in-app billing helper (com.android.vending.billing.util): an owned product.
// Only a test's own call (IabHelper.setPurchase) creates one in the stand-in store.
package com.android.vending.billing.util;

public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() { return mSku; }
}
