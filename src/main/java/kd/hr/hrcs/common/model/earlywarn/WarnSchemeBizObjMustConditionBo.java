/*
 * Plain holder for one must-pass condition of a warning scheme. It stores the target field alias,
 * that field's complex type, data type and base data id type, and the raw value text. The class
 * itself neither splits the value nor checks it for the "All" marker.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 预警方案的必过条件：value 为逗号分隔的值，"All" 表示不限制
 */
public class WarnSchemeBizObjMustConditionBo {

    private String fieldAlias;
    private String complexType;
    private String dataType;
    private String baseDataIdType;
    private String value;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
