/*
 * Widens each row with a computed number of boolean columns, so that the row count times the
 * column count comes to about 25 million for a dataset whose row count is known in advance. The
 * column count is worked out once, in the constructor, from dataCount and the input meta. The
 * cached result meta then sizes every row that map builds, and the old values are copied by
 * position ahead of the new columns.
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
 * @Description: 报表展开列映射，按"当前行数据量*列数"乘积约为2500万进行列展开
 */
@ExcludeFromJacocoGeneratedReport
public class ExpandColumnMapFunction extends MapFunction {

    private static final long serialVersionUID = 642940023433216889L;
    /**
     * 扩展的字段前缀
     */

    private static final String EXPAND_COL_PREFIX = "expandColPrefix_";


    /**
     * 展开后数据量（行数*列数）的上限
     */
    private static final int MAX_COUNT = 25000000;


    /**
     * 当前数据量
     */
    private final long dataCount;

    /**
     * 字段
     */
    private final RowMeta oldRowMeta;

    /**
     * 新行
     */
    private final RowMeta newRowMeta;


    public ExpandColumnMapFunction(long dataCount, RowMeta oldRowMeta) {
        this.dataCount = dataCount;
        this.oldRowMeta = oldRowMeta;
        // Computed here so that map can size rows from the cached meta. It reads dataCount and
        // oldRowMeta, so both must be assigned first. The method is final, so no subclass override
        // can run while the object is only partly built.
        this.newRowMeta = this.getResultRowMeta();
    }

    @Override
    public Object[] map(Row row) {

        // Width comes from the meta cached at construction, so every row matches the column count
        // fixed by dataCount.
        int newFieldCount = newRowMeta.getFieldCount();

        Object[] newRow = new Object[newFieldCount];
        int oldFieldCount = oldRowMeta.getFieldCount();
        for (int index = 0; index < oldFieldCount; index++) {
            newRow[index] = row.get(index);
        }

        for (int index = oldFieldCount; index < newFieldCount; index++) {
            newRow[index] = true;
        }
        return newRow;
    }

    @Override
    public final RowMeta getResultRowMeta() {
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        // Subtracts the cells already used by the old fields from the budget, divides the rest by
        // the row count and adds one. With dataCount 1000 and 5 fields: (25,000,000 - 5,000) /
        // 1000 + 1 = 24,996 new columns. The product is computed as a long. When dataCount times
        // the field count exceeds the budget, the result can drop to zero or below, and then the
        // loop adds no columns.
        long expandFieldLength = (MAX_COUNT - dataCount * oldRowMetaFields.length) / dataCount + 1;
        // Narrowed to int only to give the list its expected capacity.
        List<Field> newFields = Lists.newArrayListWithExpectedSize((int) (oldRowMetaFields.length + expandFieldLength));
        newFields.addAll(Arrays.asList(oldRowMetaFields));
        for (int i = 0; i < expandFieldLength; i++) {
            newFields.add(new Field(EXPAND_COL_PREFIX + i, DataType.BooleanType));
        }

        return new RowMeta(newFields.toArray(new Field[0]));
    }
}
