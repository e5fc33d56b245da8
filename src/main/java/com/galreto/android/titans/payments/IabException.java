/*
 * Wraps an IabResult built from a billing response code and message, exposing it through getResult
 * and using its message as the exception's own.
 */
package com.galreto.android.titans.payments;

/** Thrown by IabHelper's synchronous calls when the billing operation fails. */
public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so an exception that has gone through Java serialization returns null from
     * getResult.
     */
    private final transient IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    private IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
