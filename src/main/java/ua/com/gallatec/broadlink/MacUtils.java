/*
 * Converts MAC addresses between six bytes and text; parseMac accepts either separator, and
 * formatMac always writes lowercase pairs joined by ':'.
 */
package ua.com.gallatec.broadlink;

import ua.com.gallatec.broadlink.exception.InvalidMacException;

/**
 * MAC addresses as six bytes and as text: six hex pairs separated by ':' or '-'.
 */
public final class MacUtils {

    private MacUtils() {
    }

    /**
     * Checks only null and length; any six byte values pass.
     */
    public static boolean isValidMac(byte[] mac) {
        return mac != null && mac.length == 6;
    }

    public static byte[] parseMac(String macString) {
        // The pattern fixes the pairs at offsets 0, 3, ..., 15, so each one is cut by position;
        // separators may be mixed, as in 34:ea-34:00:00:01.
        if (!macString.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
            throw new InvalidMacException(macString);
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(macString.substring(i * 3, i * 3 + 2), 16);
        }
        return mac;
    }

    /**
     * Lowercase pairs joined by ':', for example "34:ea:34:00:00:01".
     */
    public static String formatMac(byte[] mac) {
        StringBuilder builder = new StringBuilder();
        // Works for any length; an empty array gives an empty string.
        for (byte b : mac) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
