/*
 * Static helpers that check email and password format and turn a string into an MD5 hex digest.
 */
package com.ixririx.imerchant.Utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    public static final String LOG_TAG = ValidationUtils.class.getSimpleName();

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static boolean isValidPassword(String target) {
        // The password needs a lowercase letter, an uppercase letter, a digit or one of the listed
        // symbols, no whitespace, and at least 8 characters. For example, "Abcdefg1" passes, while
        // "abcdefg1" fails because it has no uppercase letter.
        String match = "^(?=.*[a-z])(?=.*[A-Z])((?=.*[0-9])|(?=.*[~`!@#$%^&*\"()_+=':;{}<>,.?-]))(?=\\S+$).{8,}$";
        Pattern pattern = Pattern.compile(match);
        Matcher matcher = pattern.matcher(target);

        return matcher.matches();
    }

    /**
     * Hashes the input's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    public static String md5Hash(String input) {
        String md5 = null;
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Digest the bytes of the input string
            byte[] hash = digest.digest(input.getBytes());

            //Converts message digest value in base 16 (hex), two digits per byte
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Setting bit 0x100 forces three hex digits, so dropping the first digit keeps any
                // leading zero. For example, byte 0x0A becomes 0x10A, which is "10a" and then
                // "0a".
                builder.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
            }
            md5 = builder.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.d(LOG_TAG, "MD5 Error:" + e);
        }
        return md5;
    }
}
