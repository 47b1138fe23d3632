/*
 * Process-wide in-memory store: one static Database holds a list per record class, and each lookup
 * scans that list, reading a named field by reflection and comparing it. put keys on a field named
 * "uuid", found on the record's class or any superclass. init compares a version kept in AppConfig
 * prefs, clears the store on a mismatch, then saves the current version. Product lookups go from a
 * Device's productId to the ProductModel table.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * In-memory store of the signed-in user's data, one list per record type. Records are matched by
 * the value of one of their fields.
 */
public class DataStore {
    private static final int VERSION = 1;
    private static final Database database = new Database();

    public static class Database {
        /**
         * Keyed by exact runtime class: put files a record under item.getClass(), so a subclass
         * instance lands in its own table and getAll(Device.class, ...) does not see it.
         */
        private final Map<Class<?>, List<Object>> tables = new HashMap<>();

        public <T> T getItem(Class<T> type, String field, Object value) {
            return getItem(type, type, field, value);
        }

        public synchronized <R> R getItem(Class<?> type, Class<R> asType, String field, Object value) {
            for (Object item : table(type)) {
                // Objects.equals lets a null value match records whose field is null or does not
                // exist, since read then returns null.
                if (Objects.equals(read(item, field), value)) {
                    // Throws ClassCastException when the stored record is not an asType.
                    return asType.cast(item);
                }
            }
            return null;
        }

        public synchronized <R> Collection<R> getItems(Class<?> type, Class<R> asType, String field, Object value) {
            List<R> items = new ArrayList<>();
            for (Object item : table(type)) {
                if (Objects.equals(read(item, field), value)) {
                    items.add(asType.cast(item));
                }
            }
            return items;
        }

        public synchronized <R> Collection<R> getAll(Class<?> type, Class<R> asType) {
            List<R> items = new ArrayList<>();
            for (Object item : table(type)) {
                items.add(asType.cast(item));
            }
            return items;
        }

        /** Replaces all records of a type. */
        public synchronized void setAll(Class<?> type, Collection<?> items) {
            // Copied into a new list, so later changes to the passed collection do not reach the
            // table.
            tables.put(type, new ArrayList<>(items));
        }

        /** Adds a record, or replaces the one with the same uuid. */
        public synchronized void put(Object item) {
            // Remove then add, so the new record moves to the end of the list; a record without a
            // uuid field reads null and replaces any other record whose uuid is null.
            remove(item.getClass(), read(item, "uuid"));
            table(item.getClass()).add(item);
        }

        public synchronized void remove(Class<?> type, Object uuid) {
            table(type).removeIf(item -> Objects.equals(read(item, "uuid"), uuid));
        }

        public synchronized void clear() {
            tables.clear();
        }

        private List<Object> table(Class<?> type) {
            // Even a read creates an empty table for a type not seen before.
            return tables.computeIfAbsent(type, key -> new ArrayList<>());
        }

        private static Object read(Object item, String field) {
            // Walks up the class chain, so a field declared on a superclass such as IoTDevice can
            // be matched; the most-derived declaration of a name wins.
            for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field f = type.getDeclaredField(field);
                    f.setAccessible(true);
                    return f.get(item);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        }
    }

    /**
     * Empties the store when it was saved under another database version.
     */
    public static void init() {
        // With no saved version the default is VERSION, so the first init never clears.
        int saved = AppConfig.getPrefs().getInt("database_version", VERSION);
        if (saved != VERSION) {
            database.clear();
        }
        AppConfig.getPrefs().setInt("database_version", VERSION);
    }

    public static int getVersion() {
        return VERSION;
    }

    public static Database getDatabase() {
        return database;
    }

    public static IoTProductModel getProductModel(String productId) {
        return database.getItem(ProductModel.class, "productId", productId);
    }

    public static boolean isProductId(String name) {
        // The name is looked up as a productId.
        return getProductModel(name) != null;
    }

    public static IoTProductModel findProduct(String deviceUuid) {
        Device device = database.getItem(Device.class, "uuid", deviceUuid);
        // Null when the device is unknown or no ProductModel has its productId.
        return device == null ? null : getProductModel(device.getProductId());
    }
}
