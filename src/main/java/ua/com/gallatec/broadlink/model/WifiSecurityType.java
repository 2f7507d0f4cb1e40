/*
 * Maps Wi-Fi security kinds to codes 0 to 4; findByCode throws UnknownSecurityTypeException for
 * any other code, unlike S1CAlarmMode.findByCode, which returns null.
 */
package ua.com.gallatec.broadlink.model;

import ua.com.gallatec.broadlink.exception.UnknownSecurityTypeException;

public enum WifiSecurityType {

    NONE(0), WEP(1), WPA1(2), WPA2(3), WPA1_2(4);

    private int code;

    WifiSecurityType(int code) {
        this.code = code;
    }

    public static WifiSecurityType findByCode(int code) {
        for (WifiSecurityType v : values()) {
            if (v.getCode() == code) {
                return v;
            }
        }
        throw new UnknownSecurityTypeException(code);
    }

    public int getCode() {
        return code;
    }
}
