/*
 * Immutable pair of a string key and a value of any type. Equality compares both parts with
 * null-safe equals, so whether two values match depends on the value's own equals method.
 */
package ua.com.gallatec.broadlinkclient.model.event;

import kotlin.jvm.internal.Intrinsics;

public final class PropertyChangedEvent {
    /** Key. */
    private final String key;
    /** Value. */
    private final Object value;

    /**
     * Ctor.
     *
     * @param key
     * @param value
     */
    public PropertyChangedEvent(final String key, final Object value) {
        super();

        this.key = key;
        this.value = value;
    }

    //region геттеры, сеттеры

    public final String getKey() {
        return key;
    }

    public final Object getValue() {
        return value;
    }

    //endregion

    //region обычные методы

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyChangedEvent)) {
            return false;
        }

        final PropertyChangedEvent other = (PropertyChangedEvent) o;

        // Kotlin's Intrinsics.areEqual treats two nulls as equal and a null and a non-null value
        // as different.
        return Intrinsics.areEqual((Object) this.key, (Object) other.key)
            && Intrinsics.areEqual(this.value, other.value)
            ;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // The hash is 31 times the key's hash plus the value's hash, with a null part counting as
        // 0, so a null key and a null value give 0. The int arithmetic wraps on overflow.
        result += key != null ? key.hashCode() * 31 : 0;
        result += value != null ? value.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        final StringBuilder sb = new StringBuilder("PropertyChangedEvent");
        // A null key or value is appended as the text "null".
        sb.append("(key=").append(key);
        sb.append(", value=").append(value).append(")");
        return sb.toString();
    }

    //endregion
}
