/*
 * Reads and reshapes the configuration behind early-warning object templates and the scenes and
 * plans that reference their fields. The load methods fetch join entities, entity relations and
 * query fields by source id. The queryAndAssemble methods turn those rows into business objects,
 * filling display names from the entity catalogue and deriving the hierarchy and field numbers.
 * The remaining helpers serve a form: reading field lists back from the page cache, moving to the
 * next tab, and clearing a per-template cache entry. The get/check scene and scheme methods find
 * which template field aliases are still referenced. They do this by filling caller-supplied sets
 * and a map, and they share sceneIds, which the scene pass fills and the scheme pass reads.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * Stateless apart from the four entity helpers below, so one shared instance can serve all
 * callers; obtain it through getInstance.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplService implements WarnObjTplConstants {
    private static final Log LOG = LogFactory.getLog(WarnObjTplService.class);
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile WarnObjTplService service;
    /**
     * Each helper is bound to one entity: templates, their join entities, query fields and entity
     * relations; the last three are all filtered by sourceid.
     */
    private final HRBaseServiceHelper warnObjTplHelper = new HRBaseServiceHelper("hrcs_warnobjtpl");
    private final HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_warnscenejoinentity");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrcs_warnscenequeryfield");
    private final HRBaseServiceHelper entityRelationHelper = new HRBaseServiceHelper("hrcs_warnsceneentityrel");

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating one.
     */
    public static WarnObjTplService getInstance() {
        if (service == null) {
            synchronized (WarnObjTplService.class) {
                if (service == null) {
                    service = new WarnObjTplService();
                }
            }
        }
        return service;
    }

    public DynamicObject loadSingle(Object pk) {
        return this.warnObjTplHelper.loadSingle(pk);
    }

    /**
     * Returns only id and name of templates whose enable field equals the given value, ordered by
     * name; the list is empty, never null, when nothing matches.
     */
    public List<WarnObjTplBo> queryFields(String enable) {
        QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", enable)};
        DynamicObjectCollection dyColl = this.warnObjTplHelper.queryOriginalCollection("id,name", qFilters, "name");
        List<WarnObjTplBo> warnObjTplBoList = Lists.newArrayListWithExpectedSize(dyColl.size());
        for (DynamicObject dynamicObject : dyColl) {
            WarnObjTplBo warnObjTplBo = new WarnObjTplBo();
            warnObjTplBo.setId(dynamicObject.getString("id"));
            warnObjTplBo.setName(dynamicObject.getString("name"));
            warnObjTplBoList.add(warnObjTplBo);
        }
        return warnObjTplBoList;
    }

    /**
     * Two platform service calls: app number to app id, then app id to its business cloud; the
     * result is the cloud number lower-cased with Locale.ROOT so the outcome does not depend on
     * the server locale, or an empty string when no cloud is found.
     */
    public String getCloudNmuByAppNum(String appNum) {
        String appId = (String) DispatchServiceHelper.invokeBOSService("bos", "BizAppService", "getAppIdByAppNumber", new Object[]{appNum});
        DynamicObject dynamicObject = (DynamicObject) DispatchServiceHelper.invokeBOSService("bos", "BizCloudService", "getBizCloudByAppID", new Object[]{appId});
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getString("number").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    public DynamicObject[] loadJoinEntities(Long sourceId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sourceid", "=", sourceId)};
        return this.joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] loadEntityRelations(Long sourceId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sourceid", "=", sourceId)};
        return this.entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Restricts to the given aliases with an "in" filter; used by
     * queryAndAssembleQueryFieldsByFieldAlias to assemble only selected fields.
     */
    public DynamicObject[] loadQueryFieldsByFieldAlias(Long sourceId, Set<String> fieldAliasSet) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sourceid", "=", sourceId), new QFilter("fieldalias", "in", fieldAliasSet)};
        return this.queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] loadQueryFields(Long sourceId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sourceid", "=", sourceId)};
        return this.queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Builds the join-entity tree for one source; needId controls whether row ids are copied, so
     * callers can produce id-free copies.
     */
    public List<WarnJoinEntityBo> queryAndAssembleJoinEntities(Long sourceId, boolean needId) {
        DynamicObject[] joinEntityCol = loadJoinEntities(sourceId);
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(joinEntityCol.length);
        Set<String> entityNums = Arrays.stream(joinEntityCol).map(dy -> {
            return dy.getString("entitynumber");
        }).collect(Collectors.toSet());
        // Looks up display names for all referenced entity numbers in one query instead of one
        // query per row.
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[]{new QFilter("number", "in", entityNums)});
        // Collectors.toMap throws IllegalStateException if the catalogue returns the same number
        // twice; a missing number later gives a null name, concatenated as "null".
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> {
            return dy.getString("number");
        }, dy -> {
            return dy.getString("name");
        }));

        for (DynamicObject joinEntityDy : joinEntityCol) {
            WarnJoinEntityBo joinEntity = new WarnJoinEntityBo();
            if (needId) {
                joinEntity.setId(joinEntityDy.getString("id"));
            }

            joinEntity.setSource(joinEntityDy.getString("source"));
            joinEntity.setSourceId(joinEntityDy.getString("sourceid"));
            String type = joinEntityDy.getString("type");
            String longNumber = joinEntityDy.getString("longnumber");
            // Rows without a stored longnumber get one derived from type and index: main becomes
            // "0", any other with index 2 becomes "0!2", so every node hangs under the root.
            if (HRStringUtils.isEmpty(longNumber)) {
                if (HRStringUtils.equals(type, "main")) {
                    joinEntity.setLongNumber("0");
                } else {
                    int index = joinEntityDy.getInt("index");
                    joinEntity.setLongNumber("0!" + index);
                }
            } else {
                joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            }

            // Parent and level come from the possibly derived long number: "0" has no parent and
            // level 0; "0!2!1" has parent "0!2" and level 2, the number of "!" separators.
            longNumber = joinEntity.getLongNumber();
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber(null);
            }

            if (HRStringUtils.equals(longNumber, "0")) {
                joinEntity.setLevel(0);
            } else {
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }

            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setType(joinEntityDy.getString("type"));
            joinEntity.setCore(joinEntityDy.getBoolean("iscore"));
            String entityName = entityNumMap.get(joinEntity.getEntityNumber());
            // An alias such as "xδ2" splits into ["x","2"], so the display name becomes the entity
            // name followed by "2"; an alias without "δ" keeps the plain entity name.
            String[] split = joinEntity.getEntityAlias().split("δ");
            if (split.length > 1) {
                joinEntity.setDisplayName(entityName + split[1]);
            } else {
                joinEntity.setDisplayName(entityName);
            }

            joinEntities.add(joinEntity);
        }

        // Sorting by the long number as a string places a parent before its children, for example
        // "0" before "0!1" before "0!1!3".
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }

    /**
     * Unlike the join entities, relations keep the order the rows were loaded in.
     */
    public List<WarnEntityRelationBo> queryAndAssembleEntityRelations(Long sourceId, boolean needId) {
        DynamicObject[] entityRelationCol = loadEntityRelations(sourceId);
        List<WarnEntityRelationBo> entityRelations = Lists.newArrayListWithCapacity(entityRelationCol.length);

        for (DynamicObject entityRelationDy : entityRelationCol) {
            WarnEntityRelationBo entityRelation = new WarnEntityRelationBo();
            // Both ends of the relation are references to join-entity rows, whose number and alias
            // are copied onto the relation.
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy.getDynamicObject("joinentityid");
            if (needId) {
                entityRelation.setId(entityRelationDy.getString("id"));
            }

            entityRelation.setSource(entityRelationDy.getString("source"));
            entityRelation.setSourceId(entityRelationDy.getString("sourceid"));
            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));
            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));
            DynamicObjectCollection joinConditionCol = entityRelationDy.getDynamicObjectCollection("joinconditions");
            List<JoinConditionBo> joinConditions = Lists.newArrayListWithCapacity(joinConditionCol.size());

            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition.setCompareType(joinConditionDy.getString("comparetype"));
                String rightPropType = joinConditionDy.getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);
                // A condition compares the left property either with another field or with a
                // literal value; only the side matching rightproptype is copied, leaving the other
                // unset.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(joinConditionDy.getString("rightpropval"));
                }

                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }

            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }

        return entityRelations;
    }

    public List<WarnQueryFieldBo> queryAndAssembleQueryFieldsByFieldAlias(Long warnObjTplId, Set<String> fieldAliasSet, boolean needId) {
        DynamicObject[] queryFieldCol = loadQueryFieldsByFieldAlias(warnObjTplId, fieldAliasSet);
        return assembleQueryFields(queryFieldCol, needId);
    }

    public List<WarnQueryFieldBo> queryAndAssembleQueryFields(Long sourceId, boolean needId) {
        DynamicObject[] queryFieldCol = loadQueryFields(sourceId);
        return assembleQueryFields(queryFieldCol, needId);
    }

    /**
     * Shared by both query-field entry points so filtered and unfiltered loads assemble fields the
     * same way; entity names again come from one catalogue query.
     */
    private List<WarnQueryFieldBo> assembleQueryFields(DynamicObject[] queryFieldCol, boolean needId) {
        List<WarnQueryFieldBo> queryFields = Lists.newArrayListWithCapacity(queryFieldCol.length);
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        Set<String> entityNums = Arrays.stream(queryFieldCol).map(dy -> {
            return dy.getString("entitynumber");
        }).collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[]{new QFilter("number", "in", entityNums)});
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> {
            return dy.getString("number");
        }, dy -> {
            return dy.getString("name");
        }));

        for (DynamicObject queryFieldDy : queryFieldCol) {
            WarnQueryFieldBo queryField = new WarnQueryFieldBo();
            if (needId) {
                queryField.setId(queryFieldDy.getString("id"));
            }

            queryField.setSource(queryFieldDy.getString("source"));
            queryField.setSourceId(queryFieldDy.getString("sourceid"));
            queryField.setChangeShowName(false);
            String entityNumber = queryFieldDy.getString("entitynumber");
            queryField.setEntityNumber(entityNumber);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            // Only real entity fields get an entity name; a name suffix carries the alias copy, so
            // "entδ1.name" for an entity named "Emp" yields "Empδ1".
            if (!queryField.isVirtualEntityField()) {
                String nameSuffix = "";
                if (fieldAlias.contains("δ")) {
                    // The suffix runs from "δ" up to the first dot and includes the "δ" itself.
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('δ'), fieldAlias.indexOf('.'));
                }

                String entityName = entityNumMap.get(entityNumber);
                entityName = entityName + nameSuffix;
                queryField.setEntityName(entityName);
            }

            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));
            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            // Virtual entity fields use the whole alias as their field number and take the base
            // data number from the first segment of the field path, for example "bd_x" from
            // "bd_x.name".
            if (queryField.isVirtualEntityField()) {
                queryField.setFieldNumber(queryField.getFieldAlias());
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(queryField.getFieldPath().split("\\.")[0], queryField.getFieldPath(), entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                } else {
                    queryField.setBaseDataNum(queryField.getFieldPath().split("\\.")[0]);
                }
            } else {
                // Real fields get a short number from the alias, and base-data fields also get
                // their base data number and primary-key type parsed from entity and alias.
                queryField.setFieldNumber(this.getFieldShortNumber(entityNumber, fieldAlias, complexType));
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                }
            }

            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            // Every assembled field is marked selected and keeps its stored name, since the
            // show-name change flag is cleared above.
            queryField.setSelectedField(Boolean.TRUE);
            queryFields.add(queryField);
        }

        return queryFields;
    }

    /**
     * Non-base-data fields keep only the last alias segment: "a.b.c" gives "c". Base-data fields
     * keep the last two segments, "emp.org.name" giving "org.name". Three segments are kept when
     * the third-from-last is itself a base-data field of the entity, giving "emp.org.name".
     */
    private String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType) {
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType) && fieldAlias.contains(".")) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            if (aliasArr.length > 2) {
                String parentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if (parentProp instanceof BasedataProp) {
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
                }
            }

            return aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        } else {
            return fieldAlias.substring(fieldAlias.lastIndexOf('.') + 1);
        }
    }

    /**
     * Null and 0 are both treated as "no template" and leave the cache untouched; otherwise the
     * app-cache entry keyed by the template id is dropped.
     */
    public void removeRefByFieldAliasCache(Long warnObjTplId) {
        if (warnObjTplId != null && warnObjTplId != 0L) {
            IAppCache appCache = AppCache.get("hrcs");
            appCache.remove("WarnObjTplFieldRefBy#" + warnObjTplId);
        }
    }

    /**
     * True when at least one scene points at this template through its warnobjtpl field.
     */
    public boolean isWarnObjRefByScene(Long warnObjTplId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscene");
        return helper.isExists(new QFilter("warnobjtpl", "=", warnObjTplId));
    }

    /**
     * Returns the key of the tab control after the current one; null when the current tab is the
     * last item or is not found among the items.
     */
    public String getNextTab(Tab tab) {
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        String nextTab = null;
        boolean foundCurrent = false;

        for (Control item : items) {
            if (foundCurrent) {
                nextTab = item.getKey();
                break;
            }

            if (HRStringUtils.equals(currentTab, item.getKey())) {
                foundCurrent = true;
            }
        }

        return nextTab;
    }

    /**
     * The empty result is the immutable Collections.emptyList, so callers must not add to or
     * remove from it when nothing was cached.
     */
    public List<WarnQueryFieldBo> getCacheQueryFields(IFormView formView, boolean removeIdFields) {
        String queryFieldsStr = formView.getPageCache().get("queryFields");
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            if (removeIdFields) {
                // With removeIdFields set, entries whose path ends in ".id" are dropped, so
                // "emp.id" goes and "emp.name" stays.
                queryFields.removeIf((field) -> {
                    return field.getFieldPath().endsWith(".id");
                });
            }
        }

        return queryFields;
    }

    /**
     * Same page-cache pattern as getCacheQueryFields, optionally dropping fields whose selected
     * flag is false.
     */
    public List<WarnCalFieldBo> getCacheCalculateFields(IFormView formView, boolean removeUnSelected) {
        String calculateFieldsStr = formView.getPageCache().get("calculateFields");
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
            if (removeUnSelected) {
                calculateFields.removeIf((field) -> {
                    return !field.getSelected();
                });
            }
        }

        return calculateFields;
    }

    /**
     * Looks up the app's isv by number and compares it case-insensitively with a fixed vendor
     * string; an app that is not found also counts as true.
     */
    public boolean isKingdeeIsv(String bizAppId) {
        DynamicObject bizAppDy = (new HRBaseServiceHelper("bos_devportal_bizapp")).queryOriginalOne("isv", new QFilter[]{new QFilter("number", "=", bizAppId)});
        return bizAppDy == null || "kingdee".equalsIgnoreCase(bizAppDy.getString("isv"));
    }

    /**
     * Does nothing when sceneIds is empty, so it yields results only after getWarnSceneFields has
     * filled that set.
     */
    public void getWarnSchemeFields(Set<String> fieldAlias, Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        if (!CollectionUtils.isEmpty(sceneIds)) {
            Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);
            String sql = "select fid,fname from t_hrcs_warnplan where fwarnsceneid in (%s) ";
            // Scene ids are joined into a comma list for the in clause, for example {3, 7} becomes
            // "3,7".
            try (DataSet dataSet = DB.queryDataSet("WarnObjTplCommonProcessor.getWarnSchemeFields", new DBRoute("hmp"), String.format(sql, sceneIds.stream().map(String::valueOf).collect(Collectors.joining(","))))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    schemeMap.put(row.getLong("fid"), row.getString("fname"));
                }
            }

            // The same refSchemeIds set is passed to the relation lookup and then to the message
            // lookup, in that order; both map entries are written even when their sets are empty.
            Set<Long> schemeIds = schemeMap.keySet();
            Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, WarnObjComUtils.getRelationField(fieldAlias, schemeIds, refSchemeIds));
            refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, WarnObjComUtils.getDelMsgRefFieldAlias(schemeIds, refSchemeIds, fieldAlias));
        }
    }

    /**
     * Collects, per control type, the given aliases still referenced by the template's scenes;
     * only ids above 0 are looked up, and results accumulate into the caller's map, sceneIds and
     * schemeNames.
     */
    public void getWarnSceneFields(Long warnObjTplId, Set<String> schemeNames, Set<String> fieldAlias, List<WarnQueryFieldBo> queryFields, Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        if (null != warnObjTplId && warnObjTplId > 0L) {
            Map<Long, String> sceneMap = Maps.newHashMapWithExpectedSize(16);
            Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
            Set<String> conditionRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
            Set<String> warnCalRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
            String sql = "select fid,fname,fdatafilter,fcommoncondition from t_hrcs_warnscene where fwarnobjtplid =%s ";
            try (DataSet dataSet = DB.queryDataSet("WarnObjTplEntityProcessor.getControlRefFieldAlias_sceneQuery", new DBRoute("hmp"), String.format(sql, warnObjTplId))) {
                // Each scene row contributes aliases from its data filter, matched against
                // queryFields, and from its common condition, matched against fieldAlias; the id and
                // name are kept for the relation and message checks below.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    dataFilterRefFieldAlias.addAll(WarnObjComUtils.getDataFilterRefFieldAlias(row.getString("fdatafilter"), queryFields));
                    conditionRefFieldAlias.addAll(WarnObjComUtils.getDelCommonConditionRefFieldAlias(row.getString("fcommoncondition"), fieldAlias));
                    sceneMap.put(row.getLong("fid"), row.getString("fname"));
                }
            }

            // Filter and condition entries are put only when non-empty, unlike the relation and
            // message entries below, which are always put.
            if (!dataFilterRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.SCENE_DATA_FILTER, dataFilterRefFieldAlias);
            }

            if (!conditionRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION, conditionRefFieldAlias);
            }

            // Filling the caller's sceneIds here is what makes the later scheme methods see this
            // template's scenes.
            sceneIds.addAll(sceneMap.keySet());
            Set<Long> refSceneIds = Sets.newHashSetWithExpectedSize(sceneIds.size());
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, WarnObjComUtils.getRelationField(fieldAlias, sceneIds, refSceneIds));
            refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCENE, WarnObjComUtils.getDelMsgRefFieldAlias(sceneIds, refSceneIds, fieldAlias));

            // Scene names are reported only for ids that ended up in refSceneIds.
            for (Map.Entry<Long, String> entryMap : sceneMap.entrySet()) {
                if (refSceneIds.contains(entryMap.getKey())) {
                    schemeNames.add(entryMap.getValue());
                }
            }

            // Calculated fields of all the template's scenes are loaded at once, and any alias
            // listed in a field's referenced entity fields counts as referenced.
            List<WarnCalFieldBo> calculateFields = WarnCalcFieldService.getInstance().loadFieldCalFieldsBySourceIds(sceneIds);

            for (WarnCalFieldBo warnCalFieldBo : calculateFields) {
                if (CollectionUtils.isNotEmpty(warnCalFieldBo.getRefEntityFields())) {
                    warnCalRefFieldAlias.addAll(fieldAlias.stream().filter((fieldAlia) -> {
                        return warnCalFieldBo.getRefEntityFields().contains(fieldAlia);
                    }).collect(Collectors.toSet()));
                }
            }

            if (!warnCalRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.SCENE_CALC_FIELD, warnCalRefFieldAlias);
            }

        }
    }

    /**
     * Variant of getWarnSceneFields that stops at the first kind of reference found, so at most
     * one map entry is added. Here any non-zero id passes the guard.
     */
    public void checkWarnSceneFields(Long warnObjTplId, Set<String> schemeNames, Set<String> fieldAlias, Set<WarnQueryFieldBo> delWarnQueryFieldBos, Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        if (null != warnObjTplId && warnObjTplId != 0L) {
            Map<Long, String> sceneMap = Maps.newHashMapWithExpectedSize(16);
            String sql = "select fid,fname,fdatafilter,fcommoncondition from t_hrcs_warnscene where fwarnobjtplid =%s ";
            try (DataSet dataSet = DB.queryDataSet("WarnObjTplEntityProcessor.getControlRefFieldAlias_sceneQuery", new DBRoute("hmp"), String.format(sql, warnObjTplId))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // A data-filter hit, checked against the fields being deleted, or a
                    // common-condition hit returns at once; the remaining rows are not read and
                    // sceneIds stays unfilled.
                    Set<String> dataRefFieldAlias = WarnObjComUtils.getDataFilterRefField(row.getString("fdatafilter"), delWarnQueryFieldBos);
                    if (!dataRefFieldAlias.isEmpty()) {
                        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataRefFieldAlias);
                        return;
                    }

                    dataRefFieldAlias = WarnObjComUtils.getDelCommonConditionRefFieldAlias(row.getString("fcommoncondition"), fieldAlias);
                    if (!dataRefFieldAlias.isEmpty()) {
                        refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION, dataRefFieldAlias);
                        return;
                    }

                    sceneMap.put(row.getLong("fid"), row.getString("fname"));
                }
            }

            // Relation references take precedence over message references, which take precedence
            // over scene names and calculated fields; each later check runs only when the earlier
            // ones found nothing.
            sceneIds.addAll(sceneMap.keySet());
            Set<Long> refSceneIds = Sets.newHashSetWithExpectedSize(sceneIds.size());
            Set<String> dataRefFieldAlias = WarnObjComUtils.getRelationField(fieldAlias, sceneIds, refSceneIds);
            if (!dataRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, dataRefFieldAlias);
            } else {
                dataRefFieldAlias = WarnObjComUtils.getDelMsgRefFieldAlias(sceneIds, refSceneIds, fieldAlias);
                if (!dataRefFieldAlias.isEmpty()) {
                    refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCENE, dataRefFieldAlias);
                } else {
                    for (Map.Entry<Long, String> entryMap : sceneMap.entrySet()) {
                        if (refSceneIds.contains(entryMap.getKey())) {
                            schemeNames.add(entryMap.getValue());
                        }
                    }

                    // At this point dataRefFieldAlias holds the empty message result, and matching
                    // aliases from calculated fields are added to it.
                    List<WarnCalFieldBo> calculateFields = WarnCalcFieldService.getInstance().loadFieldCalFieldsBySourceIds(sceneIds);

                    for (WarnCalFieldBo warnCalFieldBo : calculateFields) {
                        if (CollectionUtils.isNotEmpty(warnCalFieldBo.getRefEntityFields())) {
                            String fieldNumber = warnCalFieldBo.getFieldNumber();
                            dataRefFieldAlias.addAll(fieldAlias.stream().filter((fieldAlia) -> {
                                return warnCalFieldBo.getRefEntityFields().contains(fieldAlia);
                            }).collect(Collectors.toSet()));
                            if (!dataRefFieldAlias.isEmpty()) {
                                // A field number with the advanced-condition prefix classifies the
                                // hit as an advanced filter reference, otherwise as a
                                // calculated-field reference; the loop stops at the first field
                                // that produces a hit.
                                if (HRStringUtils.isNotEmpty(fieldNumber) && fieldNumber.startsWith("AD_CONDITION_CAL_FIELD_NUMBER_")) {
                                    refFieldAliasMap.put(WarnSceneControlSceneEnum.SCENE_AD_FILTER, dataRefFieldAlias);
                                } else {
                                    refFieldAliasMap.put(WarnSceneControlSceneEnum.SCENE_CALC_FIELD, dataRefFieldAlias);
                                }
                                break;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Scheme counterpart of checkWarnSceneFields: it needs sceneIds already filled, and it records
     * only the first of relation or message references. Plan names are added only when neither is
     * found.
     */
    public void checkWarnSchemeFields(Set<String> schemeNames, Set<String> fieldAlias, Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        if (!CollectionUtils.isEmpty(sceneIds)) {
            Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);
            String sql = "select fid,fname from t_hrcs_warnplan where fwarnsceneid in (%s) ";
            try (DataSet dataSet = DB.queryDataSet("WarnObjTplEntityProcessor.getControlRefFieldAlias_sceneQuery", new DBRoute("hmp"), String.format(sql, sceneIds.stream().map(String::valueOf).collect(Collectors.joining(","))))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    schemeMap.put(row.getLong("fid"), row.getString("fname"));
                }
            }

            Set<Long> schemeIds = schemeMap.keySet();
            Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
            // refSchemeIds is filled by the relation lookup and read by the message lookup and the
            // name loop, so that order must be kept.
            Set<String> dataRefFieldAlias = WarnObjComUtils.getRelationField(fieldAlias, schemeIds, refSchemeIds);
            if (!dataRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, dataRefFieldAlias);
            } else {
                dataRefFieldAlias = WarnObjComUtils.getDelMsgRefFieldAlias(schemeIds, refSchemeIds, fieldAlias);
                if (!dataRefFieldAlias.isEmpty()) {
                    refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, dataRefFieldAlias);
                } else {
                    for (Map.Entry<Long, String> entryMap : schemeMap.entrySet()) {
                        if (refSchemeIds.contains(entryMap.getKey())) {
                            schemeNames.add(entryMap.getValue());
                        }
                    }

                }
            }
        }
    }
}
