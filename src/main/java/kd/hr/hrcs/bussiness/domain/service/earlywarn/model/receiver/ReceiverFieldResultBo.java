/*
 * One receiver source value while receivers are resolved: the field alias it came from, the id
 * found there (a user, person, employee, org assignment, organisation or position id), the person
 * and organisation ids looked up for it, and the map from each related id to the user id resolved
 * for it (null while unresolved). The map is empty, never null, until set.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver;

import java.util.HashMap;
import java.util.Map;

public class ReceiverFieldResultBo {
    private String fieldAlias;
    private Long filedId;
    private Long personId;
    private Long orgId;
    private Map<Long, Long> superiorPersonMap = new HashMap<>();

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public Long getFiledId() {
        return filedId;
    }

    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Map<Long, Long> getSuperiorPersonMap() {
        return superiorPersonMap;
    }

    public void setSuperiorPersonMap(Map<Long, Long> superiorPersonMap) {
        this.superiorPersonMap = superiorPersonMap == null ? new HashMap<>() : superiorPersonMap;
    }
}
