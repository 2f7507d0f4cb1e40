/*
 * Static helpers that convert between bytes and uppercase hex text and check whether strings look
 * like a MAC address, an IPv4 address or a port number.
 */
package ua.com.gallatec.broadlinkclient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;

public final class HexNetUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static final String toHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte  b : bytes) {
            // Masking before the shift keeps sign extension out: byte -1 becomes int 0xFFFFFFFF, &
            // 0xF0 gives 0xF0, and >>> 4 gives 15, so the byte prints as "FF".
            int highNibble = (0xF0 & ((int)b)) >>> 4;
            int lowNibble = (0x0F & ((int)b));
            result.append(HEX_DIGITS[highNibble]);
            result.append(HEX_DIGITS[lowNibble]);
        }
        return result.toString();
    }

    public static final byte[] fromHex(String hex) {
        String source = hex.toUpperCase();
        // Input needs even length, since an odd length makes the last pass call charAt(i + 1) past
        // the end and throw StringIndexOutOfBoundsException; for example "0aff" becomes {0x0A,
        // (byte) 0xFF}.
        byte[] resultBytes = new byte[hex.length() / 2];
        // two hex characters per byte
        for (int i = 0; i < hex.length(); i += 2) {
            int firstNibble = ArraysKt.indexOf(HEX_DIGITS, source.charAt(i));
            int secondNibble = ArraysKt.indexOf(HEX_DIGITS, source.charAt(i + 1));
            resultBytes[i >> 1] = (byte) ((firstNibble << 4) | secondNibble);
        }
        return resultBytes;
    }
    public static final boolean isMacAddress(String value) {
        // Exactly six pairs are required, and separators may be mixed, so "aa:BB-cc:DD:ee:FF"
        // matches.
        String patternString = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public static final boolean isIpAddress(String value) {
        String patternString = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public static final boolean isPort(String value) {
        // matches() needs the whole string to be one to five digits: "8080" passes, while "" and
        // "80a" fail.
        String patternString = "[0-9]{1,5}$";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }


}
