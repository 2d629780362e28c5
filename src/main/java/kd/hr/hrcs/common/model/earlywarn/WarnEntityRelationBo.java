/*
 * Mutable description of one join between two entities of a warning query.
 * WarnComplexObjTransferUtil.buildJoinRelations copies the entity number and alias as the left
 * side, the join entity number and alias as the related side, plus the join type and conditions,
 * into one join relation. It keeps a relation only when the join entity alias matches a joined
 * entity and is not the main entity. It orders the kept relations by that joined entity's level
 * code.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;

/**
 * 预警对象的实体关联关系：entity 为左侧实体，joinEntity 为被关联的实体
 */
public class WarnEntityRelationBo {

    private String id;
    private String source;
    private String sourceId;
    private String entityId;
    private String entityNumber;
    private String entityAlias;
    /**
     * Passed on unchanged as the join type of the built relation. No value is checked here.
     */
    private String joinType;
    private String joinEntityId;
    private String joinEntityNumber;
    /**
     * Filtering and sorting both key on this alias. It must equal the alias of some
     * WarnJoinEntityBo for the relation to be kept.
     */
    private String joinEntityAlias;
    /**
     * May be null. The transfer util then gives the built relation a fresh empty list.
     */
    private List<JoinConditionBo> conditions;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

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

    public String getJoinEntityId() {
        return joinEntityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
