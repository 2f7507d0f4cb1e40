/*
 * Maps the three alarm modes to integer codes; findByCode scans values() and returns null, not an
 * exception, for any code other than 0, 1 or 2.
 */
package ua.com.gallatec.broadlink.model;

public enum S1CAlarmMode {

    ARMED(2), DISARMED(0), PARTIAL_ARMED(1);

    private int code;

    S1CAlarmMode(int code) {
        this.code = code;
    }

    public static S1CAlarmMode findByCode(int code) {
        for (S1CAlarmMode m : values()) {
            if (m.getStatus() == code) {
                return m;
            }
        }
        return null;
    }

    public int getStatus() {
        return code;
    }

}
