/*
 * Unchecked exception whose message shows the rejected MAC; the byte form prints signed decimals,
 * so 0xea appears as -22.
 */
package ua.com.gallatec.broadlink.exception;

import java.util.Arrays;

/**
 * Thrown for a MAC address that is not six bytes, or text that is not six hex pairs.
 */
public class InvalidMacException extends RuntimeException {

    public InvalidMacException(byte[] mac) {
        super("Invalid MAC address: " + Arrays.toString(mac));
    }

    public InvalidMacException(String mac) {
        super("Invalid MAC address: " + mac);
    }
}
