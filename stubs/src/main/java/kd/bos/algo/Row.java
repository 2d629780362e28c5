/* Stand-in of the platform: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Long l = getLong(name);
        return l == null ? null : l.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
