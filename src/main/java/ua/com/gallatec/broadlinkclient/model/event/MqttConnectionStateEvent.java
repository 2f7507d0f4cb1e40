/*
 * Immutable wrapper for a single connected flag. Two instances are equal when their flags match,
 * and hashCode returns 1 for connected and 0 otherwise, which keeps it consistent with equals.
 * toString gives, for example, "MqttConnectionStateEvent(connected=false)".
 */
package ua.com.gallatec.broadlinkclient.model.event;

public final class MqttConnectionStateEvent {
    /** Connected or not? */
    private final boolean connected;

    /**
     * Ctor.
     *
     * @param connectionState
     */
    public MqttConnectionStateEvent(final boolean connectionState) {
        super();

        this.connected = connectionState;
    }

    //region геттеры, сеттеры

    public final boolean isConnected() {
        return connected;
    }

    //endregion

    //region обычные методы

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MqttConnectionStateEvent)) {
            return false;
        }

        final MqttConnectionStateEvent other = (MqttConnectionStateEvent) o;

        // Only the flag is compared, since it is the sole state of the object.
        if (this.connected == other.connected) return true;
        else return false;
    }

    @Override
    public int hashCode() {
        final int result;
        if (connected) result = 1;
        else result = 0;
        return result;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        final StringBuilder sb = new StringBuilder("MqttConnectionStateEvent");
        sb.append("(connected=").append(connected).append(")");
        return sb.toString();
    }

    //endregion
}
