/*
 * Stand-in of the platform: rows in memory with their RowMeta. Filter expressions are read by
 * the same parser as QFilter.of; orderBy takes "field [asc|desc]" items.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Row> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet of rows given as column-name maps, columns typed by the first value seen. */
    public static DataSet fromMaps(String[] names, Class<?>[] types, List<Map<String, Object>> maps, String[] keys) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.of(types[i]));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = m.get(keys[i]);
            }
            rows.add(new Row(meta, values));
        }
        return new DataSet(meta, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call walks a fresh copy of all rows and never moves the cursor used by hasNext and
        // next, so a DataSet here can be iterated again and again, unlike the platform's DataSet,
        // which is read once and forward only.
        return new ArrayList<>(rows).iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public DataSet range(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(length, 0), rows.size());
        return new DataSet(meta, new ArrayList<>(rows.subList(from, to)));
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        String expr = expression;
        if (params != null) {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                expr = expr.replace(p.getKey(), String.valueOf(p.getValue()));
            }
        }
        QFilter filter = QFilter.of(expr);
        List<Row> kept = new ArrayList<>();
        for (Row r : rows) {
            if (filter.test(name -> r.get(meta.getFieldIndex(name)))) {
                kept.add(r);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet orderBy(String[] items) {
        Comparator<Row> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int index = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT));
            Comparator<Row> one = (a, b) -> QFilter.compare(a.get(index), b.get(index));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        return new DataSet(meta, sorted);
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        for (Row r : other.rows) {
            all.add(new Row(meta, r.values()));
        }
        return new DataSet(meta, all);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Row> kept = new ArrayList<>();
        for (Row r : rows) {
            if (seen.add(Arrays.asList(r.values()))) {
                kept.add(r);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet map(MapFunction function) {
        RowMeta result = function.getResultRowMeta();
        List<Row> mapped = new ArrayList<>();
        for (Row r : rows) {
            mapped.add(new Row(result, function.map(r)));
        }
        return new DataSet(result, mapped);
    }

    /**
     * Does nothing here, unlike the platform, where closing a DataSet releases the resources
     * behind it.
     */
    @Override
    public void close() {
        // rows live in memory only
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getFieldNames()) + rows;
    }
}
