/* Stand-in of the platform: the type of a DataSet column. */
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type that holds values of that Java type. */
    public static DataType of(Class<?> type) {
        for (DataType t : new DataType[]{StringType, LongType, IntegerType, BooleanType, BigDecimalType, DoubleType, TimestampType, DateType}) {
            if (t.javaType.isAssignableFrom(type)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
