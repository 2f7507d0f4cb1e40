/*
 * Unchecked exception whose message includes the rejected security code.
 */
package ua.com.gallatec.broadlink.exception;

/**
 * Thrown for a Wi-Fi security code that no WifiSecurityType has.
 */
public class UnknownSecurityTypeException extends RuntimeException {

    public UnknownSecurityTypeException(int code) {
        super("Unknown security type: " + code);
    }
}
