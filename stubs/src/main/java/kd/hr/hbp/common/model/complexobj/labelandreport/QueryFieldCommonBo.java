/* Stand-in of the platform: one query field of a complex object. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;

/**
 * fieldAlias is the field's column in query results: the entity alias, then the property path
 * ("emp.org.name"); fieldPath is the path from the entity number ("hrpi_employee.org.name").
 */
public class QueryFieldCommonBo {
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private String fieldNumber;
    private LocaleString fieldName;
    private String valueType;
    private String controlType;
    private String complexType;
    private String baseDataNum;
    private String baseDataIdType;
    private boolean virtualEntityField;
    private boolean changeShowName;
    private boolean selectedField;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    public void setChangeShowName(boolean changeShowName) {
        this.changeShowName = changeShowName;
    }

    public void setSelectedField(boolean selectedField) {
        this.selectedField = selectedField;
    }

    /**
     * The parameter name by which rule conditions (data filters) refer to this field: its alias.
     * Derived, so it is not written to JSON.
     */
    @JSONField(serialize = false)
    public String getHRFilterParam() {
        return fieldAlias;
    }
}
