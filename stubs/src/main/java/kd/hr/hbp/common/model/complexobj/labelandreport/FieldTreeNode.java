/* Stand-in of the platform: a node of an HR field tree (an entity, a group, or a field). */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** field is true for a node that is a selectable field; selected may be null (not known). */
public class FieldTreeNode {
    private boolean field;
    private LocaleString name;
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String baseDataNum;
    private String baseDataIdType;
    private Boolean selected;
    private List<FieldTreeNode> children;

    public boolean getField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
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

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /** The schema declares no control type: none. */
    public String getControlType() {
        return null;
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

    /** The schema declares no enumeration entity: none. */
    public String getEnumEntityNum() {
        return null;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }
}
