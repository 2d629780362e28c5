/* Stand-in of the platform: the columns of a DataSet; names are matched without case. */
package kd.bos.algo;

import java.util.Locale;

public class RowMeta implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        String lower = name == null ? null : name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().toLowerCase(Locale.ROOT).equals(lower)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("no field " + name + " in " + java.util.Arrays.toString(fields));
        }
        return -1;
    }
}
