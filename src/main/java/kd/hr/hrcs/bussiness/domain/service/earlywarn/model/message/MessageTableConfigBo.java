/*
 * One column of a message table: its title line, the field it shows ("#alias" or a system
 * parameter), and, once a row is filled, the formatted value and the value as read from the row.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

public class MessageTableConfigBo {
    private String lineTitle;
    private String fieldName;
    private String fieldValue;
    private Object originalValue;

    public MessageTableConfigBo() {
    }

    public String getLineTitle() {
        return lineTitle;
    }

    public void setLineTitle(String lineTitle) {
        this.lineTitle = lineTitle;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }
}
