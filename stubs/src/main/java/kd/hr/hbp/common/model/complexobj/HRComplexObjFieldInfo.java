/* Stand-in of the platform: one output column of a complex-object query. */
package kd.hr.hbp.common.model.complexobj;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * alias names the column. fullPath is the field's path from its entity alias, or for a calculated
 * field its formula over the aliases in refFieldAliasSet. fieldType "4" marks a field a plug-in
 * service fills; "5" a calculated field that uses receiver functions.
 */
public class HRComplexObjFieldInfo {
    private String alias;
    private String entityNumber;
    private String entityAlias;
    private String fullPath;
    private String fieldType;
    private DataTypeEnum dataType;
    private Set<String> refFieldAliasSet = new LinkedHashSet<>();

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet;
    }

    @Override
    public String toString() {
        return alias + "=" + fullPath;
    }
}
