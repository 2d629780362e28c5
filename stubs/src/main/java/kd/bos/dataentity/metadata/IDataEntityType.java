/* Stand-in of the platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
