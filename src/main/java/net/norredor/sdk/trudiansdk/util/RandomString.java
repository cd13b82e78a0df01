/*
 * Builds random strings of letters and digits from one shared SecureRandom; the tests expect
 * nonceStr to end in 13 of them.
 */
package net.norredor.sdk.trudiansdk.util;

import java.security.SecureRandom;

/**
 * 随机字符串工具类
 */
public class RandomString {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param length 长度
     * @return that many random letters and digits
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives an index 0–61, each character equally likely; length 0 gives an
            // empty string, a negative length throws in the StringBuilder constructor.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
