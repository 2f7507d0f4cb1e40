/*
 * Measures wall-clock milliseconds since start(). Before start is called the base is zero, so the
 * result is current epoch time.
 */
package ua.com.gallatec.broadlinkclient.service;

public final class ElapsedTimer {
    private long startTimeMillis;

    public final ElapsedTimer start() {
        this.startTimeMillis = System.currentTimeMillis();
        return this;
    }

    public final long getElapsedMillis() {
        return System.currentTimeMillis() - this.startTimeMillis;
    }
}
