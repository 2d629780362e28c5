/* Stand-in of the platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
