/*
 * Resolves department heads as receivers by first finding each source row's primary organization
 * and then the charge persons of that organization. All four conversions funnel into
 * getChargeUserIdByPersonId and differ only in the sign they pass ("person", "employee",
 * "depemp"). System users are first mapped to person rows. getChargeUserIdByPersonId calls
 * listEmpOrgRelGroup once for all ids and writes the primary organization onto each row.
 * getChargeUserIdByOrgId then calls queryChargePersonByOrgId once, stores the charge person ids in
 * each row's superiorPersonMap, and hands the rows to ReceiverApiHelper to get user ids.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @desc 接收人-部门主管字段
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreDeptLeaderProcessor extends AbstractReceiverPreProcessor {

    /**
     * Declared volatile for the double-checked lock in getInstance.
     */
    private static volatile ReceiverPreDeptLeaderProcessor service = null;

    public static ReceiverPreDeptLeaderProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverPreDeptLeaderProcessor.class) {
                if (service == null) {
                    service = new ReceiverPreDeptLeaderProcessor();
                }
            }
        }
        return service;
    }

    /**
     * 应用字段是基础资料字段的处理器
     *
     * @param dataSet
     * @param warnScheme
     * @param dyEntries
     * @return
     */
    public List<ReceiverFieldResultBo> getUsersList(DataSet dataSet, DynamicObject warnScheme, Set<String> dyEntries) {
        // Delegates to the base DataSet path, which picks one of the conversions below by entity
        // number.
        return super.parseUsersList(dataSet, warnScheme, dyEntries);
    }

    /**
     * 根据人员信息获取本部门主管
     *
     * @param personIdLList
     * @return
     */
    private List<ReceiverFieldResultBo> getChargeUserIdByPersonId(List<ReceiverFieldResultBo> personIdLList, String key) {
        // No rows means no remote calls and an empty result.
        if (CollectionUtils.isEmpty(personIdLList)) {
            return Collections.EMPTY_LIST;
        }


        //person id 去重
        List<Long> idLList =
                personIdLList.stream().map(bo -> {
                    // A row's person id is used when it is positive; otherwise its field id is
                    // used. Example: rows (personId 9, fieldId 3) and (personId null, fieldId 9)
                    // both yield 9, and the set reduces the list to [9].
                    if (bo.getPersonId() != null && bo.getPersonId() > 0) {
                        return bo.getPersonId();
                    } else {
                        return bo.getFiledId();
                    }
                }).collect(Collectors.toSet()).stream().collect(Collectors.toList());

        // sign names the kind of ids in signList; poStateCls is always sent as "1010".
        Map<String, Object> paramData = Maps.newLinkedHashMapWithExpectedSize(16);
        paramData.put("sign", key);
        paramData.put("signList", idLList);
        paramData.put("poStateCls", "1010");

        Map<String, Object> apiResult = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService", "listEmpOrgRelGroup", new Object[]{paramData});
        // A null response, a false success flag or empty data each return an empty list, and no
        // row gets an organization.
        if (apiResult == null) {
            return Collections.emptyList();
        }
        if (!(Boolean) apiResult.get("success")) {
            return Collections.emptyList();
        }
        Map<String, Object> mapData = (Map) apiResult.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return Collections.emptyList();
        }

        // Lookup uses the string form of the person id first, then the field id. A null person id
        // turns into the text "null", which is not expected to match a key, so the lookup falls
        // through to the field id.
        personIdLList.stream().forEach(receiver -> {
            Optional<Map.Entry<String, Object>> resultBo;
            //优先按人员id匹配，未匹配到再按字段id匹配
            resultBo = mapData.entrySet().stream().filter(entry -> entry.getKey().equals(String.valueOf(receiver.getPersonId()))).findFirst();
            if (!resultBo.isPresent()) {
                resultBo = mapData.entrySet().stream().filter(entry -> entry.getKey().equals(String.valueOf(receiver.getFiledId()))).findFirst();
            }
            if (resultBo.isPresent()) {
                List<Map<String, Object>> nestListData = (List<Map<String, Object>>) resultBo.get().getValue();
                // Only a record whose isprimary is the string "1" sets orgId; a row without one
                // keeps whatever orgId it already had.
                Optional<Map<String, Object>> orgData = nestListData.stream().filter(data -> "1".equals(data.get("isprimary"))).findFirst();
                if (orgData.isPresent()) {
                    receiver.setOrgId((Long) orgData.get().get("adminorg_id"));
                }
            }
        });

        // Every input row is passed on, including rows that matched nothing.
        return getChargeUserIdByOrgId(personIdLList);
    }

    /**
     * 获取部门主管人员ID
     *
     * @param orgIds
     * @return
     */
    private List<ReceiverFieldResultBo> getChargeUserIdByOrgId(List<ReceiverFieldResultBo> orgIds) {
        //去重
        List<Long> idList = orgIds.stream().map(bo -> bo.getOrgId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());

        //ret result<org id, person ids>
        Map<Long, List<Map<String, Object>>> apiResult = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIChargeService", "queryChargePersonByOrgId", new Object[]{idList, new Date()});

        // Organization ids are deduplicated before the single queryChargePersonByOrgId call, which
        // also receives the current date. Each row then takes the persons listed under its own
        // orgId; a row whose organization is absent keeps its existing superiorPersonMap.
        orgIds.stream().forEach(receiver -> {
            Optional<Map.Entry<Long, List<Map<String, Object>>>> resultBo
                    = apiResult.entrySet().stream().filter(entry -> entry.getKey().equals(receiver.getOrgId())).findFirst();
            if (resultBo.isPresent()) {
                List<Map<String, Object>> valueList = resultBo.get().getValue();
                Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(16);
                valueList.stream().forEach(value -> {
                    // Charge person ids are keys with null values, so a person listed twice for
                    // one organization appears once.
                    superiorPersonMap.put((Long) value.get("person"), null);
                });
                receiver.setSuperiorPersonMap(superiorPersonMap);
            }
        });

        // All rows, matched or not, go to ReceiverApiHelper.getUserIdByPersonOrEmployee with the
        // "person" key, and its list is the result.
        List<ReceiverFieldResultBo> userIdList = ReceiverApiHelper.getUserIdByPersonOrEmployee(orgIds, "person");

        return userIdList;
    }

    /**
     * System users are first turned into person rows through getEmployeeOrPersonIdByUserIdNew so
     * their primary organization can be looked up as for persons.
     */
    @Override
    public List<ReceiverFieldResultBo> processSysUserTrans(List<ReceiverFieldResultBo> userIdList) {

        //为了得到主任职组织
        List<ReceiverFieldResultBo> personIds = ReceiverApiHelper.getEmployeeOrPersonIdByUserIdNew(userIdList, "person");

        //获取主任职组织信息
        return getChargeUserIdByPersonId(personIds, "person");
    }


    @Override
    public List<ReceiverFieldResultBo> processPersonTrans(List<ReceiverFieldResultBo> personIdLList) {
        return getChargeUserIdByPersonId(personIdLList, "person");
    }


    /**
     * Employee ids are sent with the "employee" sign, so the organization service resolves them
     * directly.
     */
    @Override
    public List<ReceiverFieldResultBo> processEmployeeTrans(List<ReceiverFieldResultBo> employeeIdLList) {
        return getChargeUserIdByPersonId(employeeIdLList, "employee");
    }


    /**
     * Staff record ids are sent with the "depemp" sign.
     */
    @Override
    public List<ReceiverFieldResultBo> processDepempTrans(List<ReceiverFieldResultBo> depempIdList) {
        return getChargeUserIdByPersonId(depempIdList, "depemp");
    }
}
