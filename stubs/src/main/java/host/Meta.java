/*
 * Stand-in of the platform: entity metadata, read from the schema in the database itself.
 * - A table is an entity: its comment names the entity (optionally "number|display name"),
 *   else a table T_X is the entity x. A third part "number|display name|key=value;key=value"
 *   declares entity settings: mainorg (the main business-organisation property) and datadimension
 *   (the data-dimension property of its permission control).
 * - A column is a property: FNAME is "name", unless the column comment names it
 *   ("prop", "prop:targetentity" for a reference, optionally "|display name" at the end).
 * - A table with FENTRYID, FID and FSEQ whose comment is "parent.entryname" is an entry.
 * - A table T_X_L (FPKID, FID or FENTRYID, FLOCALEID, ...) holds the multi-language columns of T_X.
 * - A column of the domain FLAG (CHAR(1), '1' or '0') is a boolean property.
 */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public final class Meta {

    private static Map<String, MainEntityType> entities;

    private Meta() {
    }

    public static synchronized void clear() {
        entities = null;
    }

    /** The main entity of that number, or null. */
    public static synchronized MainEntityType find(String number) {
        if (entities == null) {
            entities = read();
        }
        return number == null ? null : entities.get(number.toLowerCase(Locale.ROOT));
    }

    /** Every main entity. */
    public static synchronized List<MainEntityType> all() {
        if (entities == null) {
            entities = read();
        }
        return new ArrayList<>(entities.values());
    }

    public static MainEntityType get(String number) {
        MainEntityType type = find(number);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + number);
        }
        return type;
    }

    /**
     * Entity metadata is built here from the table and column remarks of the database's own
     * schema, whereas the platform takes it from its own designed metadata and not from comments
     * on the tables.
     */
    private static Map<String, MainEntityType> read() {
        Map<String, List<Map<String, Object>>> columns = new LinkedHashMap<>();
        for (Map<String, Object> c : Db.query("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DOMAIN_NAME, NUMERIC_PRECISION, NUMERIC_SCALE, REMARKS "
                + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
            columns.computeIfAbsent((String) c.get("TABLE_NAME"), k -> new ArrayList<>()).add(c);
        }
        Map<String, String> comments = new HashMap<>();
        for (Map<String, Object> t : Db.query("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'")) {
            comments.put((String) t.get("TABLE_NAME"), t.get("REMARKS") == null ? "" : (String) t.get("REMARKS"));
        }
        Map<String, MainEntityType> mains = new LinkedHashMap<>();
        Map<String, String> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> t : comments.entrySet()) {
            String table = t.getKey();
            String comment = t.getValue().trim();
            if (table.endsWith("_L") && comments.containsKey(table.substring(0, table.length() - 2))) {
                continue;
            }
            if (comment.split("\\|", 2)[0].contains(".")) {
                entries.put(table, comment);
                continue;
            }
            String[] nameAndDisplay = comment.split("\\|", 3);
            String number = nameAndDisplay[0].isEmpty() ? defaultEntity(table) : nameAndDisplay[0].trim();
            if (number == null) {
                continue;
            }
            MainEntityType type = new MainEntityType(number.toLowerCase(Locale.ROOT));
            fill(type, table, columns.get(table), "FID");
            if (nameAndDisplay.length > 1 && !nameAndDisplay[1].trim().isEmpty()) {
                type.setDisplayName(new LocaleString(nameAndDisplay[1].trim()));
            }
            if (nameAndDisplay.length > 2) {
                for (String setting : nameAndDisplay[2].split(";")) {
                    String[] keyAndValue = setting.split("=", 2);
                    if (keyAndValue.length == 2 && !keyAndValue[1].trim().isEmpty()) {
                        type.setSetting(keyAndValue[0].trim().toLowerCase(Locale.ROOT), keyAndValue[1].trim());
                    }
                }
            }
            mains.put(type.getName(), type);
        }
        for (Map.Entry<String, String> e : entries.entrySet()) {
            String[] parentAndName = e.getValue().split("\\|", 2)[0].split("\\.", 2);
            MainEntityType parent = mains.get(parentAndName[0].trim().toLowerCase(Locale.ROOT));
            if (parent == null) {
                continue;
            }
            EntityType entry = new EntityType(parentAndName[1].trim().toLowerCase(Locale.ROOT));
            entry.setParent(parent);
            fill(entry, e.getKey(), columns.get(e.getKey()), "FENTRYID");
            parent.addProperty(new EntryProp(entry.getName(), entry));
        }
        for (MainEntityType type : mains.values()) {
            addLocaleTable(type, columns);
            for (DynamicProperty p : type.propertyMap().values()) {
                if (p instanceof EntryProp) {
                    addLocaleTable(((EntryProp) p).getItemType(), columns);
                }
            }
        }
        return mains;
    }

    private static String defaultEntity(String table) {
        return table.startsWith("T_") ? table.substring(2) : null;
    }

    private static void fill(DynamicObjectType type, String table, List<Map<String, Object>> cols, String pkColumn) {
        type.setAlias(table);
        for (Map<String, Object> c : cols) {
            String column = (String) c.get("COLUMN_NAME");
            if (column.equals(pkColumn)) {
                DynamicProperty pk = new DynamicProperty("id", column, javaType(c));
                type.addProperty(pk);
                type.setPrimaryKey(pk);
                continue;
            }
            if (type.getParent() != null && (column.equals("FID") || column.equals("FSEQ"))) {
                if (column.equals("FSEQ")) {
                    type.addProperty(new DynamicProperty("seq", column, Integer.class));
                }
                continue;
            }
            type.addProperty(property(column, c));
        }
    }

    private static DynamicProperty property(String column, Map<String, Object> c) {
        String remark = c.get("REMARKS") == null ? "" : ((String) c.get("REMARKS")).trim();
        String[] nameAndDisplay = remark.split("\\|", 2);
        String[] nameAndRef = nameAndDisplay[0].split(":", 2);
        String name = nameAndRef[0].trim().isEmpty() ? defaultProperty(column) : nameAndRef[0].trim();
        DynamicProperty p;
        if (nameAndRef.length > 1 && !nameAndRef[1].trim().isEmpty()) {
            p = new BasedataProp(name, column, nameAndRef[1].trim().toLowerCase(Locale.ROOT), javaType(c));
        } else if ("DECIMAL".equals(c.get("DATA_TYPE")) || "NUMERIC".equals(c.get("DATA_TYPE"))) {
            p = new DecimalProp(name, column, ((Number) c.get("NUMERIC_PRECISION")).intValue(), ((Number) c.get("NUMERIC_SCALE")).intValue());
        } else {
            p = new DynamicProperty(name, column, javaType(c));
        }
        if (nameAndDisplay.length > 1) {
            p.setDisplayName(new LocaleString(nameAndDisplay[1].trim()));
        }
        return p;
    }

    private static String defaultProperty(String column) {
        return (column.startsWith("F") ? column.substring(1) : column).toLowerCase(Locale.ROOT);
    }

    private static void addLocaleTable(DynamicObjectType type, Map<String, List<Map<String, Object>>> columns) {
        String table = type.getAlias() + "_L";
        List<Map<String, Object>> cols = columns.get(table);
        if (cols == null) {
            return;
        }
        type.setLocaleTable(table);
        for (Map<String, Object> c : cols) {
            String column = (String) c.get("COLUMN_NAME");
            if (column.equals("FPKID") || column.equals("FID") || column.equals("FENTRYID") || column.equals("FLOCALEID")) {
                continue;
            }
            DynamicProperty existing = null;
            for (DynamicProperty p : type.propertyMap().values()) {
                if (column.equals(p.getAlias())) {
                    existing = p;
                }
            }
            if (existing == null) {
                existing = property(column, c);
                existing.setInMainTable(false);
                type.addProperty(existing);
            }
            existing.setLocalized(true);
        }
    }

    /** The link column of a locale table: FENTRYID for an entry, else FID. */
    public static String localeLink(DynamicObjectType type) {
        return type.getParent() != null ? "FENTRYID" : "FID";
    }

    static Class<?> javaType(Map<String, Object> c) {
        if ("FLAG".equals(c.get("DOMAIN_NAME"))) {
            return Boolean.class;
        }
        String t = String.valueOf(c.get("DATA_TYPE"));
        switch (t) {
            case "BIGINT":
                return Long.class;
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                return Integer.class;
            case "BOOLEAN":
                return Boolean.class;
            case "DECIMAL":
            case "NUMERIC":
            case "DOUBLE PRECISION":
            case "REAL":
                return java.math.BigDecimal.class;
            case "TIMESTAMP":
            case "DATE":
            case "TIMESTAMP WITH TIME ZONE":
                return java.util.Date.class;
            default:
                return String.class;
        }
    }
}
