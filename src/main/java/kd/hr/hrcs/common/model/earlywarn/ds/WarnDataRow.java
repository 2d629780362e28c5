/*
 * Snapshot of one row, built by reading each field named in the given metadata from the source row
 * into a new value array.
 */
package kd.hr.hrcs.common.model.earlywarn.ds;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 预警数据行：按给定的行元数据复制一行的值，数据集关闭后仍可按字段名读取
 */
public class WarnDataRow extends Row {

    private static final long serialVersionUID = 1L;

    public WarnDataRow(RowMeta rowMeta, Row row) {
        super(rowMeta, copyValues(rowMeta, row));
    }

    private static Object[] copyValues(RowMeta rowMeta, Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < values.length; index++) {
            // Values are read by name, not by position. The source row may order its columns
            // differently, as long as it carries every field named in rowMeta.
            values[index] = row.get(rowMeta.getField(index).getName());
        }
        return values;
    }
}
