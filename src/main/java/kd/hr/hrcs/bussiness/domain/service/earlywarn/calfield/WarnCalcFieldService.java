/*
 * Loads, merges, deletes and saves warning calculated fields in the hrcs_warncalfield entity. Each
 * row is keyed by a sourceid (a warning object template, scene or scheme) and a source type such
 * as warnfield, warnSchemeAD, warnObjTplAd or warnSceneAd. Read methods filter rows on those two
 * columns and pass them to CalFieldHelper.assembleCalFields, sometimes together with an
 * already-assembled list of related fields. Save methods load a source's existing rows into an
 * id-keyed map and hand it to assembleAndSaveCalFields. Nearly every public method logs any
 * exception and returns an empty result or false; the save methods log it and rethrow it.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 预警计算字段服务类
 */
public class WarnCalcFieldService implements WarnCalFieldConstants {

    private static final Log LOG = LogFactory.getLog(WarnCalcFieldService.class);

    /**
     * Helper bound to the hrcs_warncalfield entity, used for all queries and filter-based deletes
     * here; assembleAndSaveCalFields creates its own helper for the same entity instead.
     */
    private final HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrcs_warncalfield");

    /**
     * Lazily created singleton; volatile so that the double-checked locking in getInstance
     * publishes a fully constructed instance to other threads.
     */
    private static volatile WarnCalcFieldService service = null;

    private WarnCalcFieldService() {
    }

    public static WarnCalcFieldService getInstance() {
        // The unlocked check avoids synchronizing once the instance exists; the second check
        // inside the lock stops two racing threads from both constructing one.
        if (service == null) {
            synchronized (WarnCalcFieldService.class) {
                if (service == null) {
                    service = new WarnCalcFieldService();
                }
            }
        }
        return service;
    }

    /**
     * 根据计算来源ID获取所有字段计算字段
     *
     * @param sourceId 计算来源ID
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] loadAllCalFieldsByType(Object sourceId, String... source) {
        try {
            // The sourceid filter is always applied; the source filter is added only when at least
            // one type is passed. For example, ("123") loads every row of source 123 whatever its
            // type, while ("123", "warnfield") loads only its warnfield rows.
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
            qFilters.add(new QFilter("sourceid", "=", sourceId));
            if (source != null && source.length > 0) {
                qFilters.add(new QFilter("source", "in", Lists.newArrayList(source)));
            }
            return this.calFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        } catch (Exception exception) {
            // Any failure, including a query error, is logged and becomes an empty array, so
            // callers see the same result as a source with no fields.
            LOG.error("error:", exception);
            return new DynamicObject[0];
        }
    }

    /**
     * 根据计算来源ID获取所有字段计算字段
     *
     * @param sourceId 计算来源ID
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] loadAllFieldCalFieldsBySourceId(Object sourceId) {
        try {
            // Restricts the query to the warnfield type. The outer catch is a second guard, since
            // loadAllCalFieldsByType already catches its own exceptions.
            return loadAllCalFieldsByType(sourceId, "warnfield");
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return new DynamicObject[0];
        }
    }

    /**
     * 根据计算来源ID获取预警条件计算字段
     *
     * @param sourceId 计算来源ID
     */
    @Deprecated
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] loadCommonConditionCalFieldsBySourceId(Long sourceId) {
        try {
            // Fixed two-filter query for the source's warncondition rows; unlike the varargs
            // variant, the type is not optional.
            QFilter[] qFilters = new QFilter[2];
            qFilters[0] = new QFilter("sourceid", "=", sourceId);
            qFilters[1] = new QFilter("source", "=", "warncondition");
            return this.calFieldHelper.loadDynamicObjectArray(qFilters);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return new DynamicObject[0];
        }
    }

    /**
     * 根据预警方案Id加载方案高级条件字段
     *
     * @param schemeId 预警方案ID
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] loadSchemeCalFieldBySchemeId(Object schemeId) {
        try {
            // Scheme advanced-condition fields are the rows whose source is warnSchemeAD and whose
            // sourceid is the scheme's primary key.
            return loadAllCalFieldsByType(schemeId, "warnSchemeAD");
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return new DynamicObject[0];
        }
    }

    /**
     * 根据预警方案ID加载方案高级条件字段
     *
     * @param warnSchemeIds 预警方案ID
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] loadCalFieldByWarnSchemeIds(Object[] warnSchemeIds) {
        try {
            QFilter[] qFilters = new QFilter[2];
            // Batch form of the scheme lookup: one query returns the warnSchemeAD rows of every
            // given scheme in a single array, so callers needing per-scheme lists have to group
            // them by sourceid.
            qFilters[0] = new QFilter("sourceid", "in", warnSchemeIds);
            qFilters[1] = new QFilter("source", "=", "warnSchemeAD");
            return this.calFieldHelper.loadDynamicObjectArray(qFilters);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return new DynamicObject[0];
        }
    }

    /**
     * 通过场景Id查询场景的所有字段计算字段
     *
     * @param sceneDy 场景
     * @param removeObjTplCalField 是否删除预警对象的场景字段
     * @return 预警对象计算字段 + 场景字段
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadSceneAllFieldCalFieldsBySourceId(DynamicObject sceneDy, boolean removeObjTplCalField) {
        try {
            List<WarnCalFieldBo> allCalFields = Lists.newArrayListWithExpectedSize(10);
            // 获取预警对象和预警对象已选的计算字段
            DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
            // Passing sourceType warnfield adds the isselected filter, so only the template's
            // selected fields are loaded, and they are assembled with edited false.
            List<WarnCalFieldBo> allObjTplCalFields = loadAllFieldCalFieldsBySourceIdForScene(objTplDy.getPkValue(), false, "warnfield");
            // 获取场景场景字段(场景字段)
            DynamicObject[] sceneCalFieldsDys = loadAllFieldCalFieldsBySourceId(sceneDy.getPkValue());

            // The scene's warnfield rows are assembled with the selected template fields as the
            // second argument and both flags true, giving the scene list compared by field number
            // below.
            List<WarnCalFieldBo> allSceneCalFields = CalFieldHelper.assembleCalFields(sceneCalFieldsDys, allObjTplCalFields,
                true, true);
            // Duplicates are found by case-insensitive field number, and only one side keeps each
            // one. With the flag true, the template copy is dropped and the scene copy kept;
            // otherwise the scene copy is dropped. For example, template "Age" and scene "age"
            // leave only the scene entry in the first case.
            if (removeObjTplCalField) {
                // 移除存在于场景字段中的预警对象计算字段,以场景字段为准
                Iterator<WarnCalFieldBo> it = allObjTplCalFields.iterator();
                // Removing through the iterator lets the list shrink during traversal; the inner
                // break stops at the first match, so remove is called at most once per element.
                while (it.hasNext()) {
                    WarnCalFieldBo data = it.next();
                    for (WarnCalFieldBo warnCalFieldBo : allSceneCalFields) {
                        if (data.getFieldNumber().equalsIgnoreCase(warnCalFieldBo.getFieldNumber())) {
                            it.remove();
                            //  置编辑状态，以场景为准
                            warnCalFieldBo.setEdited(false);
                            break;
                        }
                    }
                }
            } else {
                // 移除存在于预警对象计算字段中的场景字段
                Iterator<WarnCalFieldBo> it = allSceneCalFields.iterator();
                while (it.hasNext()) {
                    WarnCalFieldBo data = it.next();
                    for (WarnCalFieldBo warnCalFieldBo : allObjTplCalFields) {
                        if (data.getFieldNumber().equalsIgnoreCase(warnCalFieldBo.getFieldNumber())) {
                            it.remove();
                            // 置编辑状态，以预警对象为准
                            warnCalFieldBo.setEdited(false);
                            break;
                        }
                    }
                }
            }
            // Template entries come first in the result, followed by the scene entries that
            // remain.
            allCalFields.addAll(allObjTplCalFields);
            allCalFields.addAll(allSceneCalFields);
            return allCalFields;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 查询场景的所有字段计算字段
     *
     * @param sceneDy 场景
     * @return 预警对象字段 + 简单场景字段
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadSceneAllFieldCalFieldsBySourceIdForBo(DynamicObject sceneDy) {
        try {
            List<WarnCalFieldBo> allCalFields = Lists.newArrayListWithExpectedSize(10);
            // 获取预警对象和预警对象计算字段
            DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
            // Unlike loadSceneAllFieldCalFieldsBySourceId, there is no isselected filter and no
            // de-duplication here. All template warnfield rows (edited false) are followed by all
            // scene warnfield rows (edited true), so a number defined on both sides appears twice.
            allCalFields.addAll(loadAllFieldCalFieldsBySourceIdForBo(objTplDy.getPkValue(), false, true));
            // 获取简单场景字段(场景其他字段)
            allCalFields.addAll(loadAllFieldCalFieldsBySourceIdForBo(sceneDy.getPkValue(), true, true));
            return allCalFields;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForBo(Object sourceId, boolean edited, boolean needId) {
        try {
            DynamicObject[] calFields = loadAllFieldCalFieldsBySourceId(sourceId);
            // Rows are assembled without a second list of related fields; edited and needId are
            // forwarded unchanged.
            return CalFieldHelper.assembleCalFields(calFields, null, edited, needId);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 通过场景Id加载场景计算字段
     *
     * @param sceneIds 场景Id列表
     * @return 计算字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadFieldCalFieldsBySourceIds(Set<Long> sceneIds) {
        try {
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(1);
            // No source filter is applied, so rows of every type belonging to any of the given ids
            // are returned, assembled with edited false and with ids included.
            qFilters.add(new QFilter("sourceid", "in", sceneIds));
            DynamicObject[] calFields = this.calFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
            return CalFieldHelper.assembleCalFields(calFields, null, false, true);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 根据计算来源ID获取所有字段计算字段(场景)
     *
     * @param sourceId 计算来源ID
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForScene(Object sourceId, boolean edited, String sourceType) {
        try {
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
            qFilters.add(new QFilter("sourceid", "=", sourceId));
            // The source filter is fixed to warnfield whatever sourceType is. sourceType only
            // decides whether the isselected filter is added: "warnfield" or "WARNFIELD" load
            // selected rows only, and any other value loads all warnfield rows.
            qFilters.add(new QFilter("source", "=", "warnfield"));
            if ("warnfield".equalsIgnoreCase(sourceType)) {
                // 只取已选的计算字段
                qFilters.add(new QFilter("isselected", "=", '1'));
            }
            DynamicObject[] calFields = this.calFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
            return CalFieldHelper.assembleCalFields(calFields, null, edited, true);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 加载预警场景计算字段列表
     *
     * @param sceneDy 预警场景
     * @return bo
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadAllSceneFieldCalFieldsForBo(DynamicObject sceneDy) {
        try {
            // 获取该场景的字段计算字段
            DynamicObject[] sceneFieldCalFields = loadAllFieldCalFieldsBySourceId(sceneDy.getPkValue());

            // 获取预警对象下的所有字段计算字段
            List<WarnCalFieldBo> objTplFieldCalFields = loadAllFieldCalFieldsBySourceIdForBo(sceneDy.getDynamicObject("warnobjtpl").getPkValue(), true, true);
            objTplFieldCalFields.addAll(CalFieldHelper.assembleCalFields(sceneFieldCalFields, objTplFieldCalFields, true, true));
            return objTplFieldCalFields;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 加载预警方案的计算字段
     *
     * @param schemeDy 预警方案
     * @return bo
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadAllSchemeCalFieldsForBo(DynamicObject schemeDy) {
        try {
            // 获取方案该计算字段
            DynamicObject[] schemeCalFields = loadSchemeCalFieldBySchemeId(schemeDy.getPkValue());
            // Scheme rows are assembled on their own, with edited and needId both true.
            return CalFieldHelper.assembleCalFields(schemeCalFields, null, true, true);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 通过数值类型获取控件类型
     *
     * @param valueType 数值类型
     * @return String
     */
    @ExcludeFromJacocoGeneratedReport
    public String getControlTypeByValueType(String valueType) {
        try {
            DataTypeEnum dataTypeEnum = DataTypeEnum.of(valueType);
            // TEXT is the fallback for every data type not matched below. A LONG value type yields
            // BIGINT, BIGDECIMAL yields DECIMAL, INTEGER yields INTEGER and BOOLEAN yields
            // CHECKBOX. A null enum makes the switch throw, which ends in the catch and returns an
            // empty string rather than TEXT.
            String controlType = FieldControlType.TEXT.getValue();
            switch (dataTypeEnum) {
                case LONG:
                    controlType = FieldControlType.BIGINT.getValue();
                    break;
                case BIGDECIMAL:
                    controlType = FieldControlType.DECIMAL.getValue();
                    break;
                case INTEGER:
                    controlType = FieldControlType.INTEGER.getValue();
                    break;
                case BOOLEAN:
                    controlType = FieldControlType.CHECKBOX.getValue();
                    break;
                default:
            }
            return controlType;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return "";
        }
    }

    /**
     * 删除指定的计算字段，如果被引用了，返回错误
     *
     * @param errorMsg 如果被引用了，返回错误
     * @return 删除结果
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean deleteCalField(String deleteCalFieldNumber, List<WarnCalFieldBo> allCalFieldBos, StringBuilder errorMsg) {
        boolean deleteError;
        try {
            // A field blocks the deletion when any of its referenced calculated fields has exactly
            // the number being deleted. This match is case-sensitive, unlike the scene merge. The
            // names of all blocking fields are collected, each followed by a comma.
            StringBuilder refCalFieldNames = new StringBuilder();
            for (WarnCalFieldBo calculateFieldBo : allCalFieldBos) {
                boolean find = false;
                for (WarnCalFieldBo refCalculateField : calculateFieldBo.getRefCalculateFields()) {
                    if (HRStringUtils.equals(deleteCalFieldNumber, refCalculateField.getFieldNumber())) {
                        find = true;
                        break;
                    }
                }
                if (find) {
                    refCalFieldNames.append(calculateFieldBo.getFieldName().getLocaleValue()).append(",");
                }
            }

            // Example: if fields named Bonus and Total both reference the number, the builder
            // holds "Bonus,Total," and the message receives "Bonus,Total" once the last comma is
            // cut off.
            deleteError = refCalFieldNames.length() > 0;
            // 是否可以删除计算字段
            if (deleteError) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("删除失败，该计算字段被%s计算字段引用。", "WarnExpFieldService_0", "hrmp-hrcs-warn-business", new Object[0]), refCalFieldNames.substring(0, refCalFieldNames.length() - 1));
                // The message is appended to errorMsg rather than replacing its content, so a
                // caller reusing one builder collects messages from several calls.
                errorMsg.append(msg);
            } else {
                //移除该字段
                allCalFieldBos.removeIf(field -> HRStringUtils.equals(deleteCalFieldNumber, field.getFieldNumber()));
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
            // An exception returns false, the same as a blocked delete, but possibly with nothing
            // added to errorMsg.
            return false;
        }
        // True also when no entry had that number, since removeIf then removes nothing.
        return !deleteError;
    }

    /**
     * 保存计算字段(预警对象)
     *
     * @param isWarnObjTplUpdate 是否预警对象更新
     * @param sourceId           计算来源ID
     */
    @ExcludeFromJacocoGeneratedReport
    public void saveCalFieldsForWarnObjTpl(boolean isWarnObjTplUpdate, Long sourceId, List<WarnCalFieldBo> calFields) {
        try {
            // 原来计算字段Map
            Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap();
            // 该预警对象是否被引用
            boolean warnObjRefByScene = false;
            // 预警对象更新
            if (isWarnObjTplUpdate) {
                //原来预警对象中计算字段
                DynamicObject[] calFieldLoads = loadAllFieldCalFieldsBySourceId(sourceId);
                // On update, the template's warnfield rows are keyed by primary key.
                // assembleAndSaveCalFields matches incoming ids against them and deletes the ones
                // no longer listed.
                calFieldsLoadMap = Maps.newHashMapWithExpectedSize(calFieldLoads.length);
                for (DynamicObject calField : calFieldLoads) {
                    calFieldsLoadMap.put(calField.getPkValue(), calField);
                }
                // 对象模板是否已被引用
                warnObjRefByScene = WarnObjTplService.getInstance().isWarnObjRefByScene(sourceId);
            }
            assembleAndSaveCalFields(sourceId, calFields, calFieldsLoadMap, warnObjRefByScene);
        } catch (Exception exception) {
            // Failures are logged and rethrown, so the caller learns that the save did not
            // complete.
            LOG.error("error:", exception);
            throw exception;
        }
    }

    /**
     * 保存计算字段(场景)
     *
     * @param isSceneUpdate 是否场景更新
     * @param sourceId      计算来源ID
     */
    @ExcludeFromJacocoGeneratedReport
    public void saveCalFieldsForScene(boolean isSceneUpdate, Object sourceId, List<WarnCalFieldBo> calFields) {
        try {
            // 原来计算字段Map
            Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap();
            // 该场景是否被引用
            boolean sceneRefByScheme = false;
            // 场景更新
            if (isSceneUpdate) {
                //原来场景中计算字段
                DynamicObject[] calFieldLoads = loadAllFieldCalFieldsBySourceId(sourceId);
                // On update, the scene's warnfield rows are keyed by primary key for matching and
                // deletion, exactly as in the template variant.
                calFieldsLoadMap = Maps.newHashMapWithExpectedSize(calFieldLoads.length);
                for (DynamicObject calField : calFieldLoads) {
                    calFieldsLoadMap.put(calField.getPkValue(), calField);
                }
                // 场景是否已被引用
                sceneRefByScheme = WarningSceneService.getInstance().isWarnObjRefByScheme(sourceId);
            }
            assembleAndSaveCalFields(sourceId, calFields, calFieldsLoadMap, sceneRefByScheme);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            throw exception;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void assembleAndSaveCalFields(Object sourceId, List<WarnCalFieldBo> calFields,
                                          Map<Object, DynamicObject> calFieldsLoadMap, boolean isRef) {
        // Builds every row to save for one sourceId from calFields. An incoming field whose id
        // matches a loaded row updates that row, and a field without an id gets a new row. Loaded
        // rows whose ids are absent from calFields are deleted. The map's keys are looked up as
        // Long values.
        HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrcs_warncalfield");
        DynamicObjectCollection calFieldCol = new DynamicObjectCollection();
        List<Object> deleteIds = Lists.newArrayListWithCapacity(10);
        // 是否解锁引用数据
        if (isRef) {
            // For a referenced source, each incoming field that has an id is compared with the
            // stored isselected value of its loaded row, looked up by Long id, and a field selected
            // there stays selected; a field of another source (a template's, in a scene's list) has
            // no loaded row and is passed over.
            for (WarnCalFieldBo calculatedField : calFields) {
                String id = calculatedField.getId();
                if (HRStringUtils.isNotEmpty(id) && calFieldsLoadMap.containsKey(Long.valueOf(id))) {
                    DynamicObject calFieldDy = calFieldsLoadMap.get(Long.valueOf(id));
                    boolean isSelected = calFieldDy.getBoolean("isselected");
                    if (isSelected && !calculatedField.getSelected()) {
                        calculatedField.setSelected(true);
                    }
                    if (!isSelected && calculatedField.getSelected()) {
                        calculatedField.setSelected(true);
                    }
                }
            }
        }
        // 已有计算字段的ID
        Set<Long> ids = Sets.newHashSetWithExpectedSize(calFields.size());
        // ids gathers every incoming id, and newDataCount counts the fields without one or whose
        // id is not a loaded row; for example, three fields with ids of loaded rows and two without
        // give 2. The count sizes the batch of generated ids below.
        int newDataCount = 0;
        for (WarnCalFieldBo calFieldBo : calFields) {
            if (HRStringUtils.isNotEmpty(calFieldBo.getId())) {
                Long id = Long.valueOf(calFieldBo.getId());
                ids.add(id);
                if (!calFieldsLoadMap.containsKey(id)) {
                    newDataCount++;
                }
            } else {
                newDataCount++;
            }
        }
        // Any loaded row whose id is not among the incoming ids goes to deleteIds, unless the
        // source is referenced and the row is selected in the database. The actual delete runs
        // only at the end, just before the save.
        for (DynamicObject dy : calFieldsLoadMap.values()) {
            Long id = dy.getLong("id");
            if (!ids.contains(id)) {
                if (isRef && dy.getBoolean("isselected")) {
                    // 解锁下，将原预警对象的计算字段也维护到数据库，不要删除
                } else {
                    deleteIds.add(id);
                }
            }
        }
        // One call reserves ids for all new rows; index walks this array in list order as fields
        // without a loaded row receive their rows.
        long[] newIds = ORM.create().genLongIds("hrcs_warncalfield", newDataCount);
        int index = 0;
        Map<String, Long> numberToIdMap = Maps.newHashMapWithExpectedSize(calFields.size());
        for (WarnCalFieldBo calField : calFields) {
            String fieldSourceId = calField.getSourceId();
            // Fields carrying a different, non-empty sourceId are not written for this source; a
            // field with an empty sourceId is treated as belonging to it.
            if (HRStringUtils.isNotEmpty(fieldSourceId) && !String.valueOf(sourceId).equals(fieldSourceId)) {
                continue;
            }
            // Id-less fields look up key 0L and, like fields whose id is not a loaded row, receive a
            // newly generated object.
            long calFieldId = 0L;
            if (HRStringUtils.isNotEmpty(calField.getId())) {
                calFieldId = Long.parseLong(calField.getId());
            }
            DynamicObject calFieldDy = calFieldsLoadMap.get(calFieldId);
            if (calFieldDy == null) {
                calFieldDy = calFieldHelper.generateEmptyDynamicObject();
                calFieldDy.set("id", newIds[index]);
                // The generated id is written back into the incoming bo. The caller's list then
                // holds the persisted ids, and the second pass can find the row through
                // calField.getId().
                calField.setId(String.valueOf(newIds[index]));
                // numberToIdMap lets a reference known only by field number resolve to its id. For
                // example, a new field f2 that refers to a new f1 in the same save resolves to
                // f1's freshly generated id.
                numberToIdMap.put(calField.getFieldNumber(), newIds[index]);
                index++;
            } else if (HRStringUtils.isNotEmpty(calField.getId())) {
                numberToIdMap.put(calField.getFieldNumber(), Long.valueOf(calField.getId()));
            }
            // Every column is overwritten from the bo on both new and existing rows, and sourceid
            // is always set to the target source.
            calFieldDy.set("index", calField.getIndex());
            calFieldDy.set("number", calField.getFieldNumber());
            calFieldDy.set("name", calField.getFieldName());
            calFieldDy.set("type", calField.getType());
            calFieldDy.set("valuetype", calField.getValueType());
            calFieldDy.set("controltype", calField.getControlType());
            calFieldDy.set("expr", calField.getExpr());
            calFieldDy.set("viewexpr", calField.getViewExpr());
            calFieldDy.set("source", calField.getSource());
            calFieldDy.set("order", calField.getOrder());
            calFieldDy.set("isselected", calField.getSelected());
            calFieldDy.set("calmethod", calField.getCalMethod());
            calFieldDy.set("hidefield", calField.isHideField());
            calFieldDy.set("sourceid", sourceId);
            calFieldDy.set("confway", calField.getConfWay());
            // An empty plugin service id is stored as 0L; otherwise the string must parse as a
            // long.
            calFieldDy.set("pluginservice", HRStringUtils.isEmpty(calField.getPluginService()) ? 0L : Long.parseLong(calField.getPluginService()));
            DynamicObjectCollection refFieldEntry;
            DynamicObjectCollection pluginServiceParamEntry;
            // Rows loaded from the database keep their entry collections, which are cleared so
            // they can be rebuilt from the bo; without the clear, each save would append duplicate
            // entries. New rows get fresh, empty collections.
            if (calFieldDy.getDataEntityState().getFromDatabase()) {
                refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
                refFieldEntry.clear();
                pluginServiceParamEntry = calFieldDy.getDynamicObjectCollection("pluginparams");
                pluginServiceParamEntry.clear();
            } else {
                // 引用的业务字段
                refFieldEntry = calFieldHelper
                    .generateEmptyEntryCollection(calFieldDy, "reffieldentry");
                // 插件服务的参数字段
                pluginServiceParamEntry = calFieldHelper
                    .generateEmptyEntryCollection(calFieldDy, "pluginparams");
            }
            // Entity-field references are written here with reftype entityfield. Calculated-field
            // references are added in a second pass, once every row has an id.
            for (String refEntityFieldAlias : calField.getRefEntityFields()) {
                DynamicObject refExpFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refExpFieldDy.set("reftype", "entityfield");
                refExpFieldDy.set("reffieldalias", refEntityFieldAlias);
                refFieldEntry.add(refExpFieldDy);
            }
            // 插件服务的参数字段
            for (Map.Entry<String, String> fieldEntry : calField.getPluginFieldMap().entrySet()) {
                // Each plugin parameter entry stores the parameter number from the map key and the
                // alias of the input field from the map value.
                DynamicObject paramEntry = calFieldHelper.generateEmptyEntryDynamicObject("pluginparams");
                paramEntry.set("paramnumber", fieldEntry.getKey());
                paramEntry.set("inparamfieldalias", fieldEntry.getValue());
                pluginServiceParamEntry.add(paramEntry);
            }
            calFieldCol.add(calFieldDy);
        }

        // Rows to save are indexed by id so the second pass can attach calculated-field references
        // to the right row.
        Map<Long, DynamicObject> fieldDyMap = Maps.newHashMapWithExpectedSize(calFieldCol.size());
        for (DynamicObject calFieldDy : calFieldCol) {
            fieldDyMap.put(calFieldDy.getLong("id"), calFieldDy);
        }

        // The second pass runs after all ids are assigned, so references to fields created in this
        // same call resolve. A reference uses the referenced bo's own id if it has one; otherwise
        // it is looked up in numberToIdMap by field number.
        for (WarnCalFieldBo calField : calFields) {
            List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
            for (WarnCalFieldBo refCalField : refCalculateFields) {
                DynamicObject refExpFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refExpFieldDy.set("reftype", "calfield");
                Long refId;
                if (HRStringUtils.isNotEmpty(refCalField.getId())) {
                    refId = Long.parseLong(refCalField.getId());
                } else {
                    refId = numberToIdMap.get(refCalField.getFieldNumber());
                }
                // A calfield reference is added to the owning row's reffieldentry only when the
                // resolved id is neither null nor zero and the owner has a row (another source's has none).
                if (refId != null && refId != 0L && fieldDyMap.containsKey(Long.valueOf(calField.getId()))) {
                    refExpFieldDy.set("refcalfield", refId);
                    DynamicObject fieldDy = fieldDyMap.get(Long.valueOf(calField.getId()));
                    DynamicObjectCollection refFieldDys = fieldDy.getDynamicObjectCollection("reffieldentry");
                    refFieldDys.add(refExpFieldDy);
                }
            }

        }
        // Rows dropped from the list are deleted first; all new and updated rows are then saved in
        // one batch.
        calFieldHelper.delete(deleteIds.toArray(new Object[0]));
        calFieldHelper.save(calFieldCol);
    }

    /**
     * 删除方案高级条件有关的计算字段
     *
     * @param schemeId 方案
     */
    @ExcludeFromJacocoGeneratedReport
    public void deleteSchemeAdConditionCalField(long schemeId) {
        // Removes every warnSchemeAD row of the scheme by filter, without loading the rows first.
        // Unlike the load methods, it lets exceptions reach the caller.
        this.calFieldHelper.deleteByFilter(new QFilter[]{new QFilter("sourceid", "=", schemeId),
            new QFilter("source", "=", "warnSchemeAD")});
    }

    /**
     * 删除简单场景高级条件有关的计算字段
     *
     * @param sourceId   源ID
     * @param sourceType 源类型
     */
    @ExcludeFromJacocoGeneratedReport
    public void deleteAdConditionCalField(long sourceId, String sourceType) {
        // Removes all rows that match both the sourceid and the caller-supplied source type;
        // exceptions reach the caller.
        this.calFieldHelper.deleteByFilter(new QFilter[]{new QFilter("sourceid", "=", sourceId),
            new QFilter("source", "=", sourceType)});
    }

    /**
     * 加载预警对象引用高级条件字段列表
     *
     * @param objTplDy 预警对象
     * @return bo
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadObjTplADConditionCalFieldsForBo(DynamicObject objTplDy, boolean needId) {
        try {
            // 获取预警对象使用的高级条件字段
            DynamicObject[] adCalField = loadAllCalFieldsByType(objTplDy.getPkValue(), "warnObjTplAd");
            // 获取预警对象的所有字段计算字段，用于关联计算字段相关
            List<WarnCalFieldBo> objTplFieldCalFields = loadAllFieldCalFieldsBySourceIdForBo(objTplDy.getPkValue(), true, needId);
            return CalFieldHelper.assembleCalFields(adCalField, objTplFieldCalFields, true, needId);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 加载预警场景引用高级条件字段列表
     *
     * @param sceneDy 预警场景
     * @return bo
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnCalFieldBo> loadSceneADConditionCalFieldsForBo(DynamicObject sceneDy) {
        try {
            // 获取简单场景使用的高级字段
            DynamicObject[] adCalField = loadAllCalFieldsByType(sceneDy.getPkValue(), "warnSceneAd");
            // 获取简单场景的所有计算字段，用于关联计算字段相关
            List<WarnCalFieldBo> sceneCalFieldBos = loadAllSceneFieldCalFieldsForBo(sceneDy);
            return CalFieldHelper.assembleCalFields(adCalField, sceneCalFieldBos, true, true);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyList();
        }
    }

    /**
     * 存储高级条件使用的计算字段
     *
     * @param sourceId   源ID
     * @param source     来源类型
     * @param calFields  计算字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public void saveCalFieldForHighCondition(Long sourceId, String source, List<WarnCalFieldBo> calFields) {
        try {
            //原来计算字段
            DynamicObject[] adCalField = loadAllCalFieldsByType(sourceId, source);
            Map<Object, DynamicObject> calFieldMap = Maps.newHashMapWithExpectedSize(adCalField.length);
            for (DynamicObject calField : adCalField) {
                calFieldMap.put(calField.getPkValue(), calField);
            }
            // isRef is always false here, so the stored isselected check in
            // assembleAndSaveCalFields is skipped.
            assembleAndSaveCalFields(sourceId, calFields, calFieldMap, false);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            throw exception;
        }
    }
}
