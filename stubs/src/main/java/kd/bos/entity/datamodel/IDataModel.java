/* Stand-in of the platform: the data model of a form, holding one object of the form's entity. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    void setValue(String field, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    void deleteEntryData(String entry);
}
