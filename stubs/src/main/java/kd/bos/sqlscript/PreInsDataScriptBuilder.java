/*
 * Stand-in of the platform: builds the SQL script that pre-installs rows of a table. It reads the
 * rows of the table that meet the condition from the database and writes one DELETE of those rows
 * by the table's primary key (when the key is among the fields), then one INSERT statement a row,
 * with the values as SQL literals: NULL, numbers, 'text' (quotes doubled) and
 * TIMESTAMP 'yyyy-MM-dd HH:mm:ss.SSS'. So the script also runs into a database that holds those
 * rows already, as the callers' own DELETEs of child rows expect. Long-text side files ("xml") are
 * made only for the columns a caller names, which this module never does.
 */
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /**
     * The insert statements of the rows of the table that meet the condition, under "sql" (an
     * empty text when no row does), and side files under "xml" (file name to content).
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
                                                  Object[] whereParams, String[] longTextFields) {
        if (longTextFields != null && longTextFields.length > 0) {
            throw new UnsupportedOperationException("long-text side files are not made by this stand-in");
        }
        String select = "SELECT " + fields + " FROM " + table + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where);
        List<Map<String, Object>> rows = host.Db.query(select, whereParams);
        StringBuilder sql = new StringBuilder();
        String key = primaryKey(table, fields);
        if (key != null && !rows.isEmpty()) {
            StringJoiner keys = new StringJoiner(", ");
            for (Map<String, Object> row : rows) {
                keys.add(literal(valueOf(row, key)));
            }
            sql.append("DELETE FROM ").append(table).append(" WHERE ").append(key).append(" IN (").append(keys).append(");");
        }
        for (Map<String, Object> row : rows) {
            StringJoiner values = new StringJoiner(", ");
            for (Object value : row.values()) {
                values.add(literal(value));
            }
            if (sql.length() > 0) {
                sql.append("\r\n");
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(fields).append(") VALUES (").append(values).append(");");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        return result;
    }

    /** The table's one primary-key column, when it is among the fields; else null. */
    private static String primaryKey(String table, String fields) {
        List<Map<String, Object>> keys = host.Db.query("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C "
                + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_NAME = C.CONSTRAINT_NAME AND K.TABLE_NAME = C.TABLE_NAME "
                + "WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND C.TABLE_NAME = ?", table.toUpperCase(Locale.ROOT));
        if (keys.size() != 1) {
            return null;
        }
        String key = (String) keys.get(0).get("COLUMN_NAME");
        for (String field : fields.split(",")) {
            if (field.trim().equalsIgnoreCase(key)) {
                return key;
            }
        }
        return null;
    }

    private static Object valueOf(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
