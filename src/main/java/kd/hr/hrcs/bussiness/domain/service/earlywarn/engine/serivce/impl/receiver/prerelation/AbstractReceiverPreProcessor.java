/*
 * Base for receiver processors that derive recipients from a related person field. Subclasses
 * supply four conversions, one per source entity kind (system user, person, employee, organization
 * staff record), and this class chooses among them by entity number. Three entry points feed those
 * conversions: one takes ready rows, and one builds rows from raw ids. The third reads a warning
 * scheme's receiver fields, groups them by entity number, fills their ids from a DataSet and
 * merges each group's converted output. All three return what the conversions return.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnPersonEntityNumEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * @desc 接收人-前置关联父类
 */
@ExcludeFromJacocoGeneratedReport
public abstract class AbstractReceiverPreProcessor {

    /**
     * 系统用户转换
     *
     * @param userIdList
     * @return
     */
    public abstract List<ReceiverFieldResultBo> processSysUserTrans(List<ReceiverFieldResultBo> userIdList);

    /**
     * 人员转换
     *
     * @param personIdLList
     * @return
     */
    public abstract List<ReceiverFieldResultBo> processPersonTrans(List<ReceiverFieldResultBo> personIdLList);

    /**
     * 雇员转换
     *
     * @param employeeIdLList
     * @return
     */
    public abstract List<ReceiverFieldResultBo> processEmployeeTrans(List<ReceiverFieldResultBo> employeeIdLList);

    /**
     * 行政组织任职人员
     *
     * @param depempIdList
     * @return
     */
    public abstract List<ReceiverFieldResultBo> processDepempTrans(List<ReceiverFieldResultBo> depempIdList);

    /**
     * 根据实体编码解析 返回receiverFieldResultBoList
     *
     * @param entityNumber               实体编码
     * @param receiverFieldResultBoList
     * @return
     */
    public List<ReceiverFieldResultBo> parseUsersListByNumber(String entityNumber,
                                                              List<ReceiverFieldResultBo> receiverFieldResultBoList){
        // Empty rows or a blank entity number return an empty list before any conversion runs.
        if (CollectionUtils.isEmpty(receiverFieldResultBoList) || StringUtils.isBlank(entityNumber)){
            return Collections.emptyList();
        }
        // The caller gets the conversion's result. An entity number that matches none of the four
        // cases returns the rows untouched.
        if (WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)) {
            // entityNumber-> sys_user 系统用户, person id -> user id
            return processSysUserTrans(receiverFieldResultBoList);

        } else if (WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)) {
            // entityNumber->person 自然人信息  person id
            return processPersonTrans(receiverFieldResultBoList);

        }else if (WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)) {
            //雇员信息 employee id -> person id
            return processEmployeeTrans(receiverFieldResultBoList);

        } else if (WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)) {
            // 组织任职人员 depemp id -> person id
            return processDepempTrans(receiverFieldResultBoList);
        }
        return receiverFieldResultBoList;
    }
    /**
     * 根据实体编码解析 返回receiverFieldResultBoList
     *
     * @param entityNumber               实体编码
     * @param ids 实体数据id
     * @return
     */
    public List<ReceiverFieldResultBo> parseUsersList(String entityNumber,
                                                              List<Long> ids) {
        // A null or empty id list returns an empty list; entityNumber is not checked for blankness
        // on this path.
        if(CollectionUtils.isEmpty(ids)){
            return Collections.emptyList();
        }
        // Example: ids [5, 7] become two rows whose field ids are 5 and 7, with nothing else set,
        // before a conversion is chosen.
        List<ReceiverFieldResultBo> receiverFieldResultBoList = Lists.newArrayListWithExpectedSize(ids.size());
        ids.stream().forEach(id ->{
            ReceiverFieldResultBo receiverFieldResultRow = new ReceiverFieldResultBo();
            receiverFieldResultRow.setFiledId(id);
            receiverFieldResultBoList.add(receiverFieldResultRow);
        });
        // As in parseUsersListByNumber, the conversion's result is returned.
        if (WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)) {
            // entityNumber-> sys_user 系统用户, person id -> user id
            return processSysUserTrans(receiverFieldResultBoList);

        } else if (WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)) {
            // entityNumber->person 自然人信息  person id
            return processPersonTrans(receiverFieldResultBoList);

        }else if (WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)) {
            //雇员信息 employee id -> person id
            return processEmployeeTrans(receiverFieldResultBoList);

        } else if (WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)) {
            // 组织任职人员 depemp id -> person id
            return processDepempTrans(receiverFieldResultBoList);
        }
        return receiverFieldResultBoList;
    }

    /**
     * 应用字段是基础资料字段的处理器
     *
     * @param dataSet
     * @param warnScheme
     * @param dyEntries
     * @return
     */
    public List<ReceiverFieldResultBo> parseUsersList(DataSet dataSet, DynamicObject warnScheme, Set<String> dyEntries) {
        // Without entry names or a scheme there are no receiver fields to read, so the result is
        // empty.
        if (CollectionUtils.isEmpty(dyEntries)){
            return Collections.emptyList();
        }
        if (warnScheme == null || CollectionUtils.isEmpty(dyEntries)) {
            return Collections.emptyList();
        }
        // 获取并分组应用主体和接收人字段信息
        List<WarnQueryFieldBo> warnQueryFieldBoList = WarnObjUtils.getWarnQueryFieldBos(warnScheme, dyEntries);
        // If the scheme has no query fields for these entries, nothing is resolved.
        if (CollectionUtils.isEmpty(warnQueryFieldBoList)) {
            return Collections.emptyList();
        }
        // The grouping drops fields whose entity is not one of the four person-related kinds, so
        // the map can be empty even when fields exist.
        Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField = groupFields(warnQueryFieldBoList);
        if (mapEntityNumberField == null || mapEntityNumberField.isEmpty()) {
            return Collections.emptyList();
        }

        // The grouped map is passed with the DataSet to WarnObjComUtils.buildReceiverId, and its
        // return value replaces it; the loop reads entity numbers from the keys of that returned
        // map.
        mapEntityNumberField = WarnObjComUtils.buildReceiverId(dataSet, mapEntityNumberField);
        List<ReceiverFieldResultBo> receiverFieldResultList = Lists.newArrayListWithCapacity(10);
        // Each group's converted list is appended, so the result concatenates groups in the
        // returned map's iteration order.
        for (Map.Entry<String, List<ReceiverFieldResultBo>> entry : mapEntityNumberField.entrySet()) {
            String entityNumber = entry.getKey();
            List<ReceiverFieldResultBo> receiverFieldResultBos = entry.getValue();
            // Empty groups are skipped so that no conversion runs on an empty list.
            if (CollectionUtils.isEmpty(receiverFieldResultBos)){
                continue;
            }
            // Unlike the other entry points, this one collects the conversions' return values, so
            // output rows may differ in count or identity from the grouped input rows.
            if (WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)) {
                //系统用户 user id -> user id
                receiverFieldResultList.addAll(processSysUserTrans(receiverFieldResultBos));

            } else if (WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)) {
                // 自然人信息 person id -> user id
                receiverFieldResultList.addAll(processPersonTrans(receiverFieldResultBos));

            } else if (WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)) {
                //雇员信息 employee id -> person id
                receiverFieldResultList.addAll(processEmployeeTrans(receiverFieldResultBos));

            } else if (WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)) {
                // 组织任职人员 depemp id -> person id
                receiverFieldResultList.addAll(processDepempTrans(receiverFieldResultBos));
            }
        }
        return receiverFieldResultList;
    }

    /**
     * 分组
     *
     * @param warnQueryFieldBoList 接收人字段信息
     * @return
     */
    private Map<String, List<ReceiverFieldResultBo>> groupFields(List<WarnQueryFieldBo> warnQueryFieldBoList) {

        // 接收人字段
        Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField = Maps.newHashMapWithExpectedSize(16);
        for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
            // Null fields and fields without an entity number or alias are skipped.
            if (warnQueryFieldBo == null) {
                continue;
            }
            String entityNumber = warnQueryFieldBo.getBaseDataNum();
            String fieldAlias = warnQueryFieldBo.getFieldAlias();
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldAlias)) {
                continue;
            }
            // Only the four person-related entity numbers are kept; each branch passes the enum's
            // number, which equals entityNumber itself.
            if (WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)) {
                // entityNumber-> sys_user 系统用户, person id -> user id
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.USER.getEntityNumber());

            } else if (WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)) {
                // entityNumber->person 自然人信息  person id
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.PERSON.getEntityNumber());

            }else if (WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)) {
                //雇员信息 employee id -> person id
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber());

            } else if (WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)) {
                // 组织任职人员 depemp id -> person id
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber());
            }
        }
        return mapEntityNumberField;
    }

    /**
     * 构建可用的字段
     *
     * @param mapEntityNumberField 存取Map
     * @param fieldAlias           别名
     * @param key                  实体
     */
    private void buildFieldMap(Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField, String fieldAlias, String key) {
        // A group's list is created on first use. Example: aliases a and b on the PERSON entity
        // give one entry, the PERSON entity number mapped to [row a, row b].
        List<ReceiverFieldResultBo> fieldList = mapEntityNumberField.get(key);
        if (fieldList == null) {
            fieldList = Lists.newArrayListWithExpectedSize(10);
            mapEntityNumberField.put(key, fieldList);
        }

        // The new row holds only the alias; no id is set at this point.
        ReceiverFieldResultBo receiverFieldResultBo = new ReceiverFieldResultBo();
        receiverFieldResultBo.setFieldAlias(fieldAlias);
        fieldList.add(receiverFieldResultBo);
    }
}
