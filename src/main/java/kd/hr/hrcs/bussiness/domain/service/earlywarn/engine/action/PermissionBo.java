/*
 * Pairs a permission entry id with the warn query field alias that the permission dimension maps
 * to. PermissionAction keys these objects by the id and uses the alias to rename QFilter
 * properties.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class PermissionBo {
    /**
     * String id of the warnentityperm row; PermissionAction parses it with Long.parseLong, so it
     * must hold only digits.
     */
    private String warnEntityPerm;
    private String fieldAlias;

    public PermissionBo(String warnEntityPerm, String fieldAlias) {
        this.warnEntityPerm = warnEntityPerm;
        this.fieldAlias = fieldAlias;
    }

    public String getWarnEntityPerm() {
        return warnEntityPerm;
    }

    public void setWarnEntityPerm(String warnEntityPerm) {
        this.warnEntityPerm = warnEntityPerm;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    @Override
    public String toString() {
        return "PermissionBo{" +
                "warnEntityPerm='" + warnEntityPerm + '\'' +
                ", fieldAlias='" + fieldAlias + '\'' +
                '}';
    }
}
