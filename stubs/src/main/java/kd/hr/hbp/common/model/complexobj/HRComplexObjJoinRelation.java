/* Stand-in of the platform: how a joined entity of a complex object joins an entity before it. */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;

/** The entity (entityNumber/entityAlias) is joined by relEntityNumber/relEntityAlias on the conditions. */
public class HRComplexObjJoinRelation {
    private String entityNumber;
    private String entityAlias;
    private String joinType;
    private String relEntityNumber;
    private String relEntityAlias;
    private List<JoinConditionBo> conditions = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }

    @Override
    public String toString() {
        return entityAlias + " " + joinType + " " + relEntityAlias;
    }
}
