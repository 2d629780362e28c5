/*
 * Adds id, source and sourceId to the shared query field model. The warning utilities read only
 * inherited members: field alias, value type, complex type and base data id type.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 预警对象的查询字段：来源（预警对象或场景）与行 id；字段别名、路径、类型等在父类中
 */
public class WarnQueryFieldBo extends QueryFieldCommonBo {

    private String id;
    private String source;
    private String sourceId;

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
