/*
 * Reads the query configuration of a warning scene. A scene works on the join entities, entity
 * relations and query fields of its warning-object template (rows whose sourceid is the template
 * id) and adds its own (rows whose sourceid is the scene id); "all" means the template's rows
 * followed by the scene's. The rows are read and assembled by WarnObjTplService, the join entities
 * through JoinEntityHelper, which renames a scene entity whose alias clashes with a core one.
 * Where a scene row repeats a template row, one is kept: a core join entity or a relation between
 * the same two aliases stays the template's; a query field of the same alias is the scene's. A
 * relation takes the aliases of its join entities as assembled, so a scene's relation to its
 * renamed join is its own.
 * Every list returned is a new, modifiable list.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.joinentity.JoinEntityHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarningSceneService {

    private static volatile WarningSceneService service;

    private final HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_warnscheme");

    private WarningSceneService() {
    }

    public static WarningSceneService getInstance() {
        if (service == null) {
            synchronized (WarningSceneService.class) {
                if (service == null) {
                    service = new WarningSceneService();
                }
            }
        }
        return service;
    }

    /**
     * The join entities of the template and the scene, sorted by long number (the main entity
     * first).
     */
    public List<WarnJoinEntityBo> queryAllJoinEntitiesAndAssemble(DynamicObject sceneDy) {
        WarnObjTplService tplService = WarnObjTplService.getInstance();
        List<DynamicObject> joinEntityDys = new ArrayList<>();
        Set<String> tplAliases = new HashSet<>();
        Long tplId = getObjTplId(sceneDy);
        if (tplId != null) {
            for (DynamicObject joinEntityDy : tplService.loadJoinEntities(tplId)) {
                tplAliases.add(joinEntityDy.getString("entityalias"));
                joinEntityDys.add(joinEntityDy);
            }
        }
        Long sceneId = getSceneId(sceneDy);
        if (sceneId != null) {
            for (DynamicObject joinEntityDy : tplService.loadJoinEntities(sceneId)) {
                if (joinEntityDy.getBoolean("iscore") && tplAliases.contains(joinEntityDy.getString("entityalias"))) {
                    continue;
                }
                joinEntityDys.add(joinEntityDy);
            }
        }
        return new ArrayList<>(JoinEntityHelper.assembleJoinEntities(joinEntityDys));
    }

    public List<WarnEntityRelationBo> queryAllEntityRelationsAndAssemble(DynamicObject sceneDy) {
        WarnObjTplService tplService = WarnObjTplService.getInstance();
        List<WarnEntityRelationBo> relations = new ArrayList<>();
        Set<String> joinedPairs = new HashSet<>();
        Map<String, String> aliasById = new HashMap<>();
        for (WarnJoinEntityBo joinEntity : queryAllJoinEntitiesAndAssemble(sceneDy)) {
            aliasById.put(joinEntity.getId(), joinEntity.getEntityAlias());
        }
        for (Long sourceId : getSourceIds(sceneDy)) {
            for (WarnEntityRelationBo relation : tplService.queryAndAssembleEntityRelations(sourceId, true)) {
                relation.setEntityAlias(aliasById.getOrDefault(relation.getEntityId(), relation.getEntityAlias()));
                relation.setJoinEntityAlias(aliasById.getOrDefault(relation.getJoinEntityId(), relation.getJoinEntityAlias()));
                if (joinedPairs.add(relation.getEntityAlias() + "|" + relation.getJoinEntityAlias())) {
                    relations.add(relation);
                }
            }
        }
        return relations;
    }

    /**
     * The query fields of the template and the scene: what the scene's query runs on.
     */
    public List<WarnQueryFieldBo> queryAllQueryFieldsAndAssemble(DynamicObject sceneDy) {
        WarnObjTplService tplService = WarnObjTplService.getInstance();
        List<List<WarnQueryFieldBo>> sourceFields = new ArrayList<>(2);
        for (Long sourceId : getSourceIds(sceneDy)) {
            sourceFields.add(tplService.queryAndAssembleQueryFields(sourceId, true));
        }
        return mergeByFieldAlias(sourceFields);
    }

    /**
     * The warning fields of the scene, as the run context and the messages know them; the same
     * fields as queryAllQueryFieldsAndAssemble.
     */
    public List<WarnQueryFieldBo> queryWarnQueryFieldsAndAssemble(DynamicObject sceneDy) {
        return queryAllQueryFieldsAndAssemble(sceneDy);
    }

    /**
     * The scene's query fields (template and scene) limited to the given aliases.
     */
    public List<WarnQueryFieldBo> querySceneQueryFieldsByFieldAliasAndAssemble(DynamicObject sceneDy, Set<String> fieldAliasSet) {
        if (fieldAliasSet == null || fieldAliasSet.isEmpty()) {
            return new ArrayList<>();
        }
        WarnObjTplService tplService = WarnObjTplService.getInstance();
        List<List<WarnQueryFieldBo>> sourceFields = new ArrayList<>(2);
        for (Long sourceId : getSourceIds(sceneDy)) {
            sourceFields.add(tplService.queryAndAssembleQueryFieldsByFieldAlias(sourceId, fieldAliasSet, true));
        }
        return mergeByFieldAlias(sourceFields);
    }

    /**
     * True when at least one warning scheme uses the scene.
     */
    public boolean isWarnObjRefByScheme(Object sceneId) {
        if (sceneId == null) {
            return false;
        }
        return schemeHelper.isExists(new QFilter("warnscene", "=", sceneId));
    }

    /**
     * Keeps one field per alias, at the place of its first appearance; a later source's field
     * replaces an earlier one of the same alias.
     */
    private List<WarnQueryFieldBo> mergeByFieldAlias(List<List<WarnQueryFieldBo>> sourceFields) {
        Map<String, WarnQueryFieldBo> fieldMap = new LinkedHashMap<>();
        List<WarnQueryFieldBo> noAliasFields = new ArrayList<>();
        for (List<WarnQueryFieldBo> fields : sourceFields) {
            for (WarnQueryFieldBo field : fields) {
                if (field.getFieldAlias() == null) {
                    noAliasFields.add(field);
                } else {
                    fieldMap.put(field.getFieldAlias(), field);
                }
            }
        }
        List<WarnQueryFieldBo> merged = new ArrayList<>(fieldMap.values());
        merged.addAll(noAliasFields);
        return merged;
    }

    /** The template id, then the scene id; a missing one is left out. */
    private List<Long> getSourceIds(DynamicObject sceneDy) {
        List<Long> sourceIds = new ArrayList<>(2);
        Long tplId = getObjTplId(sceneDy);
        if (tplId != null) {
            sourceIds.add(tplId);
        }
        Long sceneId = getSceneId(sceneDy);
        if (sceneId != null) {
            sourceIds.add(sceneId);
        }
        return sourceIds;
    }

    private Long getObjTplId(DynamicObject sceneDy) {
        if (sceneDy == null) {
            return null;
        }
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        if (objTplDy == null || objTplDy.getLong("id") == 0L) {
            return null;
        }
        return objTplDy.getLong("id");
    }

    private Long getSceneId(DynamicObject sceneDy) {
        if (sceneDy == null || sceneDy.getLong("id") == 0L) {
            return null;
        }
        return sceneDy.getLong("id");
    }
}
