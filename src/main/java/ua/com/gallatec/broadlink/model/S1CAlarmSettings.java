/*
 * Carries an alarm mode and two sound flags as one value, which BroadlinkApi both reads from and
 * writes to an S1C device; the flags are final, and no method here changes alarmMode.
 */
package ua.com.gallatec.broadlink.model;

public class S1CAlarmSettings {

    private S1CAlarmMode alarmMode;
    private final boolean enableNotificationSound;
    private final boolean enableAlarmSound;

    public S1CAlarmSettings(S1CAlarmMode alarmMode, boolean enableNotificationSound, boolean enableAlarmSound) {
        // Nothing rejects a null alarmMode; toString then prints alarmMode=null.
        this.alarmMode = alarmMode;
        this.enableNotificationSound = enableNotificationSound;
        this.enableAlarmSound = enableAlarmSound;
    }

    public S1CAlarmMode getAlarmMode() {
        return alarmMode;
    }

    public boolean isEnableAlarmSound() {
        return enableAlarmSound;
    }

    public boolean isEnableNotificationSound() {
        return enableNotificationSound;
    }

    @Override
    public String toString() {
        return String.format("S1CAlarmSettings{alarmMode=%s, enableNotificationSound=%s, enableAlarmSound=%s}", alarmMode, enableNotificationSound, enableAlarmSound);
    }
}
