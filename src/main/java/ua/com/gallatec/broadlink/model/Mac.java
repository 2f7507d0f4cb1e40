/*
 * Wraps a MAC address as a byte array, built either from raw bytes that MacUtils.isValidMac must
 * accept or from a string parsed by MacUtils.parseMac. Equality and hashing compare array
 * contents, so two instances of the same address act as one map key.
 */
package ua.com.gallatec.broadlink.model;

import java.util.Arrays;

import ua.com.gallatec.broadlink.MacUtils;
import ua.com.gallatec.broadlink.exception.InvalidMacException;

public class Mac {

    private final byte[] mac;

    public Mac(byte[] mac) {
        if (!MacUtils.isValidMac(mac)) {
            throw new InvalidMacException(mac);
        }
        this.mac = mac;
    }

    public Mac(String macString) {
        if (macString == null) {
            throw new InvalidMacException("null");
        }
        this.mac = MacUtils.parseMac(macString);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Mac mac1 = (Mac) o;
        return Arrays.equals(mac, mac1.mac);
    }

    /**
     * Returns the internal array itself, so writing into it changes this instance and its
     * hashCode.
     */
    public byte[] getMacBytes() {
        return mac;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mac);
    }

    @Override
    public String toString() {
        return MacUtils.formatMac(mac);
    }

}
