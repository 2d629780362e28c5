/* Stand-in of the platform: the DataSet column type of an HR field value type. */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.algo.DataType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public final class AlgoDataTypeTransUtil {
    private AlgoDataTypeTransUtil() {
    }

    /** The column type; text for an unknown (null) type. */
    public static DataType getDataType(DataTypeEnum dataType) {
        if (dataType == null) {
            return DataType.StringType;
        }
        switch (dataType) {
            case BOOLEAN:
                return DataType.BooleanType;
            case INTEGER:
                return DataType.IntegerType;
            case LONG:
                return DataType.LongType;
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case DATETIME:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
