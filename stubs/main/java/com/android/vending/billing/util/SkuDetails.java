// Stand-in for the SkuDetails class of Google's in-app billing helper (com.android.vending.billing.util): a product's store
// listing. Only a test's own call (IabHelper.setSkuDetails) makes one known to the stand-in store.
package com.android.vending.billing.util;

public class SkuDetails {
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;

    public SkuDetails(String sku, String price, String title, String description) {
        mSku = sku;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
