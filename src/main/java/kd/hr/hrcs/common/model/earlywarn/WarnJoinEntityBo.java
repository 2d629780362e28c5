/*
 * Adds three identity properties to the shared joined-entity model. The transfer util reads only
 * inherited members: type to pick the main entity, plus alias, number, and the level code that
 * orders joins.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 预警对象的关联实体：来源（预警对象或场景）与行 id；实体编码、别名、类型（"main" 为主实体）、层级码等在父类中
 */
public class WarnJoinEntityBo extends JoinEntityCommonBo {

    private String id;
    private String source;
    private String sourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
