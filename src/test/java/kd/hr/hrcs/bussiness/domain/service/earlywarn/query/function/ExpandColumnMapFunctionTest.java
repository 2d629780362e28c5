/*
 * Checks that the column-expanding map functions keep a row's own values first and append columns
 * that are all Boolean.TRUE.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ExpandColumnMapFunctionTest {

    @Test
    void aMappedRowKeepsItsValuesAndEveryExpandedColumnIsTrue() {
        RowMeta meta = new RowMeta(new Field[]{new Field("number", DataType.StringType), new Field("name", DataType.StringType),
                new Field("dept", DataType.StringType)});
        Row row = new Row(meta, new Object[]{"C-001", "Zhang Wei", "Sales"});
        Object[] wide = new Expand5000ColumnMapFunction(meta).map(row);
        // Three source columns plus 5000 expanded ones give 5003.
        assertEquals(5003, wide.length);
        assertEquals(List.of("C-001", "Zhang Wei", "Sales"), Arrays.asList(wide).subList(0, 3));
        assertTrue(Arrays.stream(wide, 3, wide.length).allMatch(Boolean.TRUE::equals));
        ExpandColumnMapFunction expand = new ExpandColumnMapFunction(1000, meta);
        wide = expand.map(row);
        // The width of the mapped row must match the declared result meta, whatever number of
        // columns the argument 1000 adds.
        assertEquals(expand.getResultRowMeta().getFieldCount(), wide.length);
        assertTrue(Arrays.stream(wide, 3, wide.length).allMatch(Boolean.TRUE::equals));
    }
}
