/*
 * Minimal holder of a warning object template's id and name. Only name has a getter.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 预警对象模板（id、名称）
 */
public class WarnObjTplBo {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
