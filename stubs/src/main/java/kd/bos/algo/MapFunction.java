/* Stand-in of the platform: turns each row of a DataSet into a row of another shape. */
package kd.bos.algo;

public abstract class MapFunction implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
