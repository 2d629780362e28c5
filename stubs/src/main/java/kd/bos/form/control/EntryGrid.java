/* Stand-in of the platform: the grid of an entry; keeps the column properties set on it. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String column, String property) {
        Map<String, Object> properties = columnProperties.get(column);
        return properties == null ? null : properties.get(property);
    }
}
