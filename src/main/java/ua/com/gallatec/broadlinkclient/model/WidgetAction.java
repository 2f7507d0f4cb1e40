/*
 * Holds one widget entry: a display image and name, which can be changed later, plus a fixed
 * payload, target device mac and send type. Equality and hashing cover all five fields and treat
 * null fields safely, so two entries match only when every field matches.
 */
package ua.com.gallatec.broadlinkclient.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * Model for use in widget.
 */
public final class WidgetAction {
    /** Image. */
    private String imageBase64;
    /** Name for display on widget. */
    private String name;
    /** Data to send. */
    private final String data;
    /** Device to send to. */
    private final String deviceMac;
    /** Для определения типа передачи. */
    private final WidgetActionType actionType;

    /**
     * Ctor.
     *  @param imageBase64 image
     * @param name        название
     * @param rmData      data to send
     * @param deviceMac   mac
     * @param actionType
     */
    public WidgetAction(final String imageBase64, final String name, final String rmData
            , final String deviceMac, final WidgetActionType actionType) {
        super();

        this.imageBase64 = imageBase64;
        this.name = name;
        this.data = rmData;
        this.deviceMac = deviceMac;
        this.actionType = actionType;
    }

    //region геттеры, сеттеры

    public final String getImageBase64() {
        return imageBase64;
    }

    /**
     * Changing the image or the name changes equals and hashCode, so an entry should not be
     * changed while it sits in a hash-based collection.
     */
    public final void setImageBase64(final String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getData() {
        return data;
    }

    public final String getDeviceMac() {
        return deviceMac;
    }

    public final WidgetActionType getActionType() {
        return actionType;
    }

    //endregion

    //region обычные методы

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetAction)) {
            return false;
        }

        final WidgetAction obj = (WidgetAction) o;

        // Kotlin's Intrinsics.areEqual is a null-safe equals: two nulls match, while a null and a
        // non-null value do not.
        return Intrinsics.areEqual((Object) this.imageBase64, (Object) obj.imageBase64)
            && Intrinsics.areEqual((Object) this.name, (Object) obj.name)
            && Intrinsics.areEqual((Object) this.data, (Object) obj.data)
            && Intrinsics.areEqual((Object) this.deviceMac, (Object) obj.deviceMac)
            && Intrinsics.areEqual(this.actionType, obj.actionType)
            ;
    }

    @Override
    public int hashCode() {
        // Each null field adds 0 before the multiply by 31. For example, with only name set to
        // "TV" (hash 2690), the steps give 2690, 83390, 2585090 and then 80137790.
        int result = imageBase64 != null ? imageBase64.hashCode() : 0;


        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (deviceMac != null ? deviceMac.hashCode() : 0);
        // An enum's hashCode is identity-based, so the result can differ between process runs and
        // should not be stored.
        result = 31 * result + (actionType != null ? actionType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The whole base64 image and the whole payload are written into the text.
        return "WidgetAction(imageBase64=" + this.imageBase64 + ", name=" + this.name + ", data=" + this.data + ", deviceMac=" + this.deviceMac + ", actionType=" + this.actionType +")";
    }

    //endregion

    /**
     * Для определения типа отправки.
     */
    public enum  WidgetActionType {
        /** RM. */
        RM,
        /** SP. */
        SP,
    }
}
