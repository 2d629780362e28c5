/*
 * Each constant holds one entity number, set at construction; the four numbers differ, so a number
 * matches at most one constant.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 可作为接收人来源的人员类基础资料实体
 */
public enum WarnPersonEntityNumEnum {

    /** 用户 */
    USER("bos_user"),
    /** 自然人 */
    PERSON("hrpi_person"),
    /** 企业人 */
    EMPLOYEE("hrpi_employee"),
    /** 任职经历（组织人） */
    ORG_PERSON("hrpi_depemp");

    private final String entityNumber;

    WarnPersonEntityNumEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
