// Stand-in for the IabResult class of Google's in-app billing helper (com.android.vending.billing.util): a response code and
// message, 0 meaning success.
package com.android.vending.billing.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
