/*
 * Hashes text with MD5; the request sign is the MD5 of POST, the signed fields and the secret key.
 */
package net.norredor.sdk.trudiansdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class MD5Utils {

    /**
     * MD5 of the string's UTF-8 bytes
     * @param origin 原字符串
     * @return 32 lowercase hex characters
     */
    public static String MD5Encode(String origin) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to 0–255 and %02x pads to two digits, so byte 0x0a
                // gives 0a and -1 gives ff; 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected, and rethrowing
            // unchecked spares callers a catch.
            throw new IllegalStateException(e);
        }
    }
}
