/* Stand-in of the platform: the data model of a form, holding one object of the form's entity. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    void deleteEntryData(String entry);
}
