/*
 * Immutable wrapper for a single enabled flag. Two instances are equal when their flags match, and
 * hashCode returns 1 for true and 0 for false, which keeps it consistent with equals. toString
 * gives, for example, "HttpBridgeEnabledStateEvent(enabled=true)".
 */
package ua.com.gallatec.broadlinkclient.model.event;

public final class HttpBridgeEnabledStateEvent {
    /** Enabled or not? */
    private final boolean enabled;

    /**
     * Ctor.
     *
     * @param enabled
     */
    public HttpBridgeEnabledStateEvent(final boolean enabled) {
        super();

        this.enabled = enabled;
    }

    //region геттеры, сеттеры

    public final boolean isEnabled() {
        return enabled;
    }

    //endregion

    //region обычные методы

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpBridgeEnabledStateEvent)) {
            return false;
        }

        final HttpBridgeEnabledStateEvent other = (HttpBridgeEnabledStateEvent) o;

        // Only the flag is compared, since it is the sole state of the object.
        if (this.enabled == other.enabled) return true;
        else return false;
    }

    @Override
    public int hashCode() {
        final int result;
        if (enabled) result = 1;
        else result = 0;
        return result;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        final StringBuilder sb = new StringBuilder("HttpBridgeEnabledStateEvent");
        sb.append("(enabled=").append(enabled).append(")");
        return sb.toString();
    }

    //endregion
}
