/* Stand-in of the platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    List<IDataEntityProperty> getProperties();

    IDataEntityProperty getPrimaryKey();
}
