/*
 * Loads a device catalog from the app asset broadlink_devices.json and answers lookups by device
 * type string. The constructor reads the asset as UTF-8 text and lets Gson bind it into
 * DeviceData, which is a list of Catalog entries, each holding a category code and its DeviceItem
 * list. It then caches the item lists for five category codes into fields. The is...Device methods
 * scan one cached list for an exact type match, while getDeviceName scans every catalog. All
 * lookups are linear scans, and nothing is reloaded after construction, so an instance reflects
 * the asset as it was read once.
 */
package ua.com.gallatec.broadlinkclient.service;

import android.content.Context;
import android.support.annotation.Keep;

import com.google.gson.Gson;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DeviceCatalog {
    private final String logTag;
    private final Context context;

    private DeviceCatalog.DeviceData deviceData;
    private List<DeviceItem> smartPlugDevices;
    private List<DeviceItem> smartPlug2Devices;
    private List<DeviceItem> generalDevices;
    private List<DeviceItem> remoteDevices;
    private List<DeviceItem> sensorDevices;

    public DeviceCatalog(Context context) {

        this.context = context;
        this.logTag = "DeviceCatalog";
        // Any read failure, a missing asset included, escapes readAsset as the original throwable,
        // so construction fails rather than producing an empty catalog.
        String json = this.readAsset("broadlink_devices.json");
        // Gson creates DeviceData, Catalog and DeviceItem through their no-argument constructors,
        // so keys absent from the JSON keep the defaults set there: empty strings and empty lists.
        Object deviceDataTmp = (new Gson()).fromJson(json, DeviceCatalog.DeviceData.class);
        DeviceCatalog.DeviceData deviceData = (DeviceCatalog.DeviceData) deviceDataTmp;

        this.deviceData = deviceData;
        // The fields hold the very list objects stored in the catalogs, not copies. A later
        // setCatalog call does not refresh them.
        this.smartPlugDevices = deviceData.getDevicesForCategory("SP1");
        this.smartPlug2Devices = deviceData.getDevicesForCategory("SP2");
        this.generalDevices = deviceData.getDevicesForCategory("A");
        this.remoteDevices = deviceData.getDevicesForCategory("RM");
        this.sensorDevices = deviceData.getDevicesForCategory("S1C");
    }

    /**
     * Returns the whole asset as a single string.
     */
    private final String readAsset(String filename) {
        try {
            InputStream stream = this.context.getAssets().open(filename);
            Charset charset = Charsets.UTF_8;
            Reader reader = (Reader) new InputStreamReader(stream, charset);
            // The reader here is always a fresh InputStreamReader, so the branch that wraps it in
            // a BufferedReader with an 8192-char buffer is the one taken.
            Closeable closeable = (Closeable) (reader instanceof BufferedReader ? (BufferedReader) reader
                    : new BufferedReader(reader, 8192));
            // cause remembers a failure during reading. closeFinally then closes the reader and
            // attaches any close error to that failure as suppressed, instead of replacing it.
            // With no failure it simply closes.
            Throwable cause = (Throwable) null;
            try {
                return TextStreamsKt.readText((Reader) (BufferedReader) closeable);
            } catch (Throwable thrown) {
                cause = thrown;
                throw thrown;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        } catch (Throwable thrown) {
            // Every Throwable, IOException included, leaves unchanged. The RuntimeException return
            // type exists only so the call can follow throw.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True when some item in the SP2 catalog has exactly this type. The comparison is
     * case-sensitive, and a null deviceType matches only an item whose type is null. With SP2 item
     * types "a" and "b", "b" gives true and "B" gives false.
     */
    public final boolean isSmartPlug2Device(String deviceType) {
        List devices = this.smartPlug2Devices;
        boolean found;
        // An empty category, including one missing from the JSON, answers false without iterating.
        if (devices instanceof Collection && devices.isEmpty()) {
            found = false;
        } else {
            Iterator iterator = ((Iterable)devices).iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    found = false;
                    break;
                }

                Object element = iterator.next();
                DeviceCatalog.DeviceItem item = (DeviceCatalog.DeviceItem)element;
                if (Intrinsics.areEqual((Object)deviceType, item.getType())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Same exact-match scan as isSmartPlug2Device, over the items of category "A".
     */
    public final boolean isGeneralDevice(String deviceType) {
        List devices = this.generalDevices;
        boolean found;
        if (devices instanceof Collection && devices.isEmpty()) {
            found = false;
        } else {
            Iterator iterator = ((Iterable)devices).iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    found = false;
                    break;
                }

                Object element = iterator.next();
                DeviceCatalog.DeviceItem item = (DeviceCatalog.DeviceItem)element;
                if (Intrinsics.areEqual((Object)deviceType, item.getType())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Same exact-match scan as isSmartPlug2Device, over the items of category "RM".
     */
    public final boolean isRemoteDevice(String deviceType) {
        List devices = this.remoteDevices;
        boolean found;
        if (devices instanceof Collection && devices.isEmpty()) {
            found = false;
        } else {
            Iterator iterator = ((Iterable)devices).iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    found = false;
                    break;
                }

                Object element = iterator.next();
                DeviceCatalog.DeviceItem item = (DeviceCatalog.DeviceItem)element;
                if (Intrinsics.areEqual((Object)deviceType, item.getType())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Same exact-match scan as isSmartPlug2Device, over the items of category "S1C".
     */
    public final boolean isSensorDevice(String deviceType) {
        List devices = this.sensorDevices;
        boolean found;
        if (devices instanceof Collection && devices.isEmpty()) {
            found = false;
        } else {
            Iterator iterator = ((Iterable)devices).iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    found = false;
                    break;
                }

                Object element = iterator.next();
                DeviceCatalog.DeviceItem item = (DeviceCatalog.DeviceItem)element;
                if (Intrinsics.areEqual((Object)deviceType, item.getType())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns the name of the first item whose type equals deviceType, searching all catalogs in
     * JSON order. If a type appears in several categories, the earlier catalog wins.
     */
    public final String getDeviceName(String deviceType) {
        Iterator catalogIterator = this.deviceData.getCatalog().iterator();

        catalogs:
        while(catalogIterator.hasNext()) {
            Catalog catalog = (Catalog)catalogIterator.next();
            Iterator itemIterator = catalog.getList().iterator();

            DeviceItem item;
            do {
                if (!itemIterator.hasNext()) {
                    // This catalog's items ran out without a match, so the outer loop resumes with
                    // the next catalog.
                    continue catalogs;
                }

                item = (DeviceItem)itemIterator.next();
            } while(!Intrinsics.areEqual(item.getType(), deviceType));

            return item.getName();
        }

        // Fallback when no catalog holds the type: "X" yields "Unknown: X", and null yields
        // "Unknown: null".
        return "Unknown: " + deviceType;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is, whatever
        // its type.
        throw (T) thrown;
    }

    @Keep
    public static final class DeviceItem {
        private String type;
        private String name;

        public final String getType() {
            return this.type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final String getName() {
            return this.name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public DeviceItem() {
            this.type = "";
            this.name = "";
        }

        @Override
        public String toString() {
            return "DeviceItem(type='" + this.type + "', name='" + this.name + "')";
        }
    }

    @Keep
    public static final class Catalog {
        private String category;
        private List<DeviceCatalog.DeviceItem> list;

        public final String getCategory() {
            return this.category;
        }

        public final void setCategory(String category) {
            this.category = category;
        }

        public final List<DeviceCatalog.DeviceItem> getList() {
            return this.list;
        }

        public final void setList(List<DeviceCatalog.DeviceItem> list) {
            this.list = list;
        }

        @Override
        public String toString() {
            return "Catalog(category='" + this.category + "', list=" + this.list + ")";
        }

        public Catalog() {
            this.category = "";
            this.list = (List<DeviceCatalog.DeviceItem>)(new ArrayList());
        }
    }

    @Keep
    public static final class DeviceData {
        private List<DeviceCatalog.Catalog> catalog;

        public final List<DeviceCatalog.Catalog> getCatalog() {
            return this.catalog;
        }

        /**
         * Returns the live list of the first catalog with this exact category, so mutating it
         * changes that catalog. Later catalogs with the same category are ignored. With no match,
         * the result is Kotlin's immutable empty list.
         */
        public final List<DeviceItem> getDevicesForCategory(String category) {
            List list;
            Iterator iterator = this.catalog.iterator();

            do {
                if (!iterator.hasNext()) {
                    return CollectionsKt.emptyList();
                }

                DeviceCatalog.Catalog catalog = (DeviceCatalog.Catalog)iterator.next();
                if (Intrinsics.areEqual((Object)category, catalog.getCategory())) {
                    list = catalog.getList();
                    return list;
                }
            } while(true);
        }

        public final void setCatalog(List<DeviceCatalog.Catalog> catalog) {
            this.catalog = catalog;
        }

        @Override
        public String toString() {
            return "DeviceData(catalog=" + this.catalog + ")";
        }

        public DeviceData() {
            this.catalog = (List<DeviceCatalog.Catalog>)(new ArrayList());
        }
    }
}
