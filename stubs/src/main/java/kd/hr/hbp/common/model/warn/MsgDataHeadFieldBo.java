/* Stand-in of the platform: one column head of a stored warning message table (stored as JSON). */
package kd.hr.hbp.common.model.warn;

public class MsgDataHeadFieldBo {
    private String fieldNumber;
    private String fieldAlias;
    private String fieldName;
    private String dataType;
    private String controlType;
    private String complexType;
    private String fieldPath;
    private String entityNumber;
    private String baseDataNum;
    private int precision;
    private int scale;
    private String mask;
    private String displayDateFormatString;
    private String dateShowFormatMask;
    private boolean zeroShow;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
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

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplayDateFormatString() {
        return displayDateFormatString;
    }

    public void setDisplayDateFormatString(String displayDateFormatString) {
        this.displayDateFormatString = displayDateFormatString;
    }

    public String getDateShowFormatMask() {
        return dateShowFormatMask;
    }

    public void setDateShowFormatMask(String dateShowFormatMask) {
        this.dateShowFormatMask = dateShowFormatMask;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
