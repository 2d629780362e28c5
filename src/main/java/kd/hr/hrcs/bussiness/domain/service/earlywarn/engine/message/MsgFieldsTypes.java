/*
 * The placeholders of one text part of a message, as parsed from its template: all of them, those
 * that need the receiver (receiver name), and the common fields read from the data rows ("#alias").
 * The two sub-lists stay null until a placeholder of their kind is found.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message;

import java.util.List;

public class MsgFieldsTypes {
    private List<String> allFields;
    private List<String> sysParamWithUser;
    private List<String> commonFields;

    public List<String> getAllFields() {
        return allFields;
    }

    public void setAllFields(List<String> allFields) {
        this.allFields = allFields;
    }

    public List<String> getSysParamWithUser() {
        return sysParamWithUser;
    }

    public void setSysParamWithUser(List<String> sysParamWithUser) {
        this.sysParamWithUser = sysParamWithUser;
    }

    public List<String> getCommonFields() {
        return commonFields;
    }

    public void setCommonFields(List<String> commonFields) {
        this.commonFields = commonFields;
    }
}
