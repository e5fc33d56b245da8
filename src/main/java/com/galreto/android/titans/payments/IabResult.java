package com.galreto.android.titans.payments;

/**
 * The outcome of an in-app billing operation: a Google Play response code (0 is success) or one
 * of IabHelper's own negative codes, with a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().isEmpty()) {
            this.message = IabHelper.describeResponse(response);
        } else {
            this.message = message + " (response: " + IabHelper.describeResponse(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
