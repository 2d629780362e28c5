/* Stand-in of the platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
