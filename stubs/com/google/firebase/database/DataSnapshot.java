/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot (see FirebaseDatabase): the
 * data at one place as it was when the event was made. Objects go in and come out through their
 * public fields; a Date is kept as its milliseconds.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            // Children come in the map's own order, plain string order for stored TreeMaps;
            // Firebase's puts integer keys first, in numeric order.
            for (Map.Entry<?, ?> child : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /** A new object built from the stored data each time, or null when nothing is stored here. */
    public <T> T getValue(Class<T> valueType) {
        if (data == null || valueType.isInstance(data)) return valueType.cast(data);
        if (!(data instanceof Map)) {
            // Here a failed conversion throws IllegalStateException; Firebase's throws
            // DatabaseException.
            throw new IllegalStateException("Can't convert " + data + " to " + valueType.getName());
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            // Only public fields are filled here; Firebase also uses public setters.
            for (Field field : valueType.getFields()) {
                Object value = ((Map<?, ?>) data).get(field.getName());
                if (value == null || Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() == Date.class) value = new Date((Long) value);
                else if (field.getType() == int.class || field.getType() == Integer.class) value = ((Long) value).intValue();
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Can't convert to " + valueType.getName() + ": " + e);
        }
    }

    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Date) return ((Date) value).getTime();
        TreeMap<String, Object> children = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                    putData(children, String.valueOf(child.getKey()), child.getValue());
                }
            } else {
                // Stored from public fields only; Firebase also reads public getters.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) putData(children, field.getName(), field.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't store " + value.getClass().getName() + ": " + e);
        }
        return children.isEmpty() ? null : children;
    }

    private static void putData(Map<String, Object> children, String key, Object value) {
        Object data = toData(value);
        if (data != null) children.put(key, data);
    }
}
