/*
 * Appends a fixed block of 5000 boolean columns, named col_0 to col_4999, after the fields of an
 * input row meta, for use as a MapFunction in a dataset pipeline. The row meta given to the
 * constructor must describe the rows later passed to map, because map copies values by position up
 * to that meta's field count.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * @Description: 报表展开列映射，在原有字段后追加5000个布尔类型的扩展列
 */
@ExcludeFromJacocoGeneratedReport
public class Expand5000ColumnMapFunction extends MapFunction {
    private static final long serialVersionUID = 642940023433216889L;
    /**
     * 扩展的字段前缀
     */

    private static final String EXPAND_COL_PREFIX = "col_";

    /**
     * Number of extra columns. Both the result meta and each mapped row are sized as the old field
     * count plus this value, so a 3-field input yields 5003 columns.
     */
    private static final int COL_COUNT = 5000;

    /**
     * 字段
     */
    private final RowMeta oldRowMeta;



    public Expand5000ColumnMapFunction(RowMeta oldRowMeta) {

        this.oldRowMeta = oldRowMeta;
    }

    @Override
    public Object[] map(Row row) {

        int oldFieldCount = oldRowMeta.getFieldCount();

        Object[] newRow = new Object[oldFieldCount+COL_COUNT];
        // Copies source values by index, so position i of the new row holds the value of field i
        // of the old meta.
        for (int index = 0; index < oldFieldCount; index++) {
            newRow[index] = row.get(index);
        }

        for (int index = oldFieldCount; index < oldFieldCount + COL_COUNT; index++) {
            newRow[index] = true;
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        // The meta is rebuilt on each call: the old fields come first in their order, then col_0
        // onward typed as BooleanType, matching the layout that map fills.
        List<Field> newFields = Lists.newArrayListWithExpectedSize(oldRowMetaFields.length + COL_COUNT);
        newFields.addAll(Arrays.asList(oldRowMetaFields));
        for (int i = 0; i < COL_COUNT; i++) {
            newFields.add(new Field(EXPAND_COL_PREFIX + i, DataType.BooleanType));
        }

        return new RowMeta(newFields.toArray(new Field[0]));
    }
}
