/* Stand-in of the platform: a named, typed column of a DataSet. */
package kd.bos.algo;

public class Field implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final transient DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name;
    }
}
