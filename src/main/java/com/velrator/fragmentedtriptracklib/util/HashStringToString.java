package com.velrator.fragmentedtriptracklib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a clear text, such as a password, into the text sent to the server in its place: the
 * SHA-256 of the UTF-8 bytes, as 64 lower-case hex digits, which travel in a URL unencoded.
 */
public class HashStringToString {

    private final String mHash;

    public HashStringToString(String clear) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clear.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            mHash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public String getString() {
        return mHash;
    }
}
