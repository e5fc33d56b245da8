package com.galreto.android.titans.payments;

public class Base64 {

    /**
     * Standard Base64 text of the bytes, with padding and no line breaks.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
