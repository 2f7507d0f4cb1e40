/*
 * Holds one immutable set of readings: temperature and humidity as floats and light, air pollution
 * and noise levels as bytes. All five are fixed in the constructor and read back through getters.
 */
package ua.com.gallatec.broadlink.model;

public class A1Sensors {

    private final float temperature;
    private final float humidity;
    private final byte lightLevel;
    private final byte airPollutionLevel;
    private final byte noiseLevel;

    public A1Sensors(float temperature, float humidity, byte lightLevel, byte airPollutionLevel, byte noiseLevel) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.lightLevel = lightLevel;
        this.airPollutionLevel = airPollutionLevel;
        this.noiseLevel = noiseLevel;
    }

    public byte getAirPollutionLevel() {
        return airPollutionLevel;
    }

    public float getHumidity() {
        return humidity;
    }

    public byte getLightlevel() {
        return lightLevel;
    }

    public byte getNoiseLevel() {
        return noiseLevel;
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        return String.format("{temperature=%s, humidity=%s, lightLevel=%s, airPollutionLevel=%s, noiseLevel=%s}",
                temperature, humidity, lightLevel, airPollutionLevel, noiseLevel);
    }
}
