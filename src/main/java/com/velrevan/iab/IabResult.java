/*
 * Pairs a billing response code with a message that carries the code, and tells success from
 * failure by the code alone.
 */
package com.velrevan.iab;

/**
 * The outcome of a billing operation: a response code, 0 for success, and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message, so (-1005, "User canceled.") reads "User canceled.
        // (response: -1005)" in toString.
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mMessage; }
}
