/*
 * Hashes text with SHA-1 and renders the 20-byte digest as a 40-character hex string through a
 * single static helper.
 */
package com.galreto.android.titans;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

    /**
     * Returns the lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = md.digest(text.getBytes("UTF-8"));

        StringBuilder hex = new StringBuilder();
        for (byte b : sha1hash) {
            // Masking turns a negative byte such as -1 into 255, so it prints as ff, and %02x pads
            // 10 to 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
