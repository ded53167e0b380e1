// Stand-in for the IabException class of Google's in-app billing helper (com.android.vending.billing.util): a failed
// billing call, carrying its IabResult.
package com.android.vending.billing.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        super(r.getMessage());
        mResult = r;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() { return mResult; }
}
