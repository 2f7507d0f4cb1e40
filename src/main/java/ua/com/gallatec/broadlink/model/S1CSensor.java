/*
 * Mutable bean for one S1C sensor, created with the no-argument constructor and then filled
 * through setters, so every field is null until set.
 */
package ua.com.gallatec.broadlink.model;

public class S1CSensor {

    public enum SensorType {
        MOTION_SENSOR, DOOR_SENSOR, KEY_FOB
    }

    private String name;

    /**
     * Boxed Integer rather than int, so an unset order stays null instead of 0.
     */
    private Integer order;

    private SensorType sensorType;
    private String serial;
    private Integer status;

    public S1CSensor() {
    }

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public String getSerial() {
        return serial;
    }

    public Integer getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // %d prints "null" for a null Integer, so an unfilled sensor renders as sensorType=null,
        // status=null, serial='null', order=null, name='null'.
        return String.format("sensorType=%s, status=%d, serial='%s', order=%d, name='%s'",
                sensorType, status, serial, order, name);
    }
}
