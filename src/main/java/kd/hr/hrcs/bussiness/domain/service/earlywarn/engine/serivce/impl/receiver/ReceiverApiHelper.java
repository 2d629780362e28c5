/*
 * Resolves warning receivers, held as ReceiverFieldResultBo objects, between employment-record,
 * employee, person and system-user ids, and finds their direct superiors by calling HR personnel
 * services. Each method changes the receivers it is given and returns the same list, except where
 * a failed or empty service answer yields an empty list. The superior map on each receiver is the
 * shared state. The leader and employment-record methods first fill its keys with person or
 * employee ids mapped to null. getUserIdByPersonOrEmployee then replaces those nulls with system
 * user ids and drops the ids that have no user, so it must run after the keys are set.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.business.openservicehelper.hrpi.HRPIDepempServiceHelper;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIWorkRoleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@ExcludeFromJacocoGeneratedReport
public class ReceiverApiHelper {

    /**
     * 员工id或者人员id获取系统用户id
     *
     * @param idLList
     */
    public static List<ReceiverFieldResultBo> getUserIdByPersonOrEmployee(List<ReceiverFieldResultBo> idLList, String key) {
        // The keys of every receiver's superior map are gathered into one request sent under the
        // given key, such as "person" or "employee", so a single service call covers all
        // receivers.
        List<Long> employeeList = Lists.newArrayListWithExpectedSize(10);
        idLList.stream().forEach(receiver -> {
            employeeList.addAll(receiver.getSuperiorPersonMap().keySet());
        });
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        idMaps.put(key, employeeList);
        Map<String, Object> sysUserInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        // A null answer or null data leaves the list untouched, but an explicitly
        // unsuccessful answer returns an empty list, dropping all receivers.
        if (sysUserInfos == null) {
            return idLList;
        }
        if (!((Boolean) sysUserInfos.get("success"))) {
            return Collections.emptyList();
        }
        Map<Long, Object> mapData = (Map<Long, Object>) sysUserInfos.get("data");
        if (mapData == null) {
            return idLList;
        }
        // Only keys already present get new values. For example, a map {1001=null, 1002=null}
        // with data {1001={user=5}} becomes {1001=5}: ids absent from the data have no user and
        // are dropped.
        idLList.stream().forEach(receiver -> {
            Map<Long, Long> superiorPersonMap = receiver.getSuperiorPersonMap();
            superiorPersonMap.keySet().retainAll(mapData.keySet());
            mapData.entrySet().stream().forEach(entry -> {
                if (superiorPersonMap.containsKey(entry.getKey())) {
                    Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
                    superiorPersonMap.put(entry.getKey(), (Long) nestMapData.get("user"));
                }
            });
        });
        return idLList;
    }

    /**
     * 通过员工id集合获取人员id集合
     *
     * @param employeeList
     */
    public static List<ReceiverFieldResultBo> getPersonIdByEmployeeId(List<ReceiverFieldResultBo> employeeList) {
        // Every field id is sent as an employee id. Each returned record's "person" is stored on
        // the first receiver whose field id equals its "id", so a later receiver with the same
        // field id is left without a person id.
        List<Long> idLList = employeeList.stream().map(bo -> bo.getFiledId()).collect(Collectors.toList());
        List<Map<String, Object>> sysUserInfos = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "listEmployees", new Object[]{idLList});
        if (sysUserInfos == null) {
            return employeeList;
        }
        for (Map<String, Object> entry : sysUserInfos) {
            for (ReceiverFieldResultBo receiver : employeeList) {
                if (entry.get("id").equals(receiver.getFiledId())) {
                    receiver.setPersonId((Long) entry.get("person"));
                    break;
                }
            }
        }
        return employeeList;
    }


    /**
     * 员工任职id获取系统用户id
     *
     * @param depmpIdLList
     */
    public static List<ReceiverFieldResultBo> getUserIdByDepemp(List<ReceiverFieldResultBo> depmpIdLList) {
        // The employment-record id is first turned into an employee id stored as a superior-map
        // key, and that key is then resolved to a user id under "employee".
        List<ReceiverFieldResultBo> employeeIdList = ReceiverApiHelper.getEmployeeIdsByDepemp(depmpIdLList);
        List<ReceiverFieldResultBo> userIdList = ReceiverApiHelper.getUserIdByPersonOrEmployee(employeeIdList, "employee");
        return userIdList;
    }

    /**
     * 任职id集合获取人员id集合
     *
     * @param depmpIdLList
     */
    public static List<ReceiverFieldResultBo> getPersonIdsByDepempNew(List<ReceiverFieldResultBo> depmpIdLList) {
        // Makes one service call per receiver; receivers with no record keep whatever person id
        // they had.
        for (ReceiverFieldResultBo receiver : depmpIdLList) {
            Map<String, Long> sysUserInfos = HRPIDepempServiceHelper.getDepempIds(receiver.getFiledId());
            if (MapUtils.isNotEmpty(sysUserInfos)) {
                receiver.setPersonId(sysUserInfos.get("person_id"));
            }
        }
        return depmpIdLList;
    }

    /**
     * 任职id获取员工id
     *
     * @param depmpIdLList
     */
    public static List<ReceiverFieldResultBo> getEmployeeIdsByDepemp(List<ReceiverFieldResultBo> depmpIdLList) {
        return getDepempModelIds(depmpIdLList, "employee_id");
    }

    private static List<ReceiverFieldResultBo> getDepempModelIds(List<ReceiverFieldResultBo> depmpIdLList, String key) {
        for (ReceiverFieldResultBo receiver : depmpIdLList) {
            // The chosen value (here "employee_id") becomes the only key of a fresh map with a
            // null value; when the lookup returns nothing, the receiver's existing superior map is
            // kept.
            Map<String, Long> sysUserInfos = HRPIDepempServiceHelper.getDepempIds(receiver.getFiledId());
            Map<Long, Long> superiorMap = Maps.newHashMapWithExpectedSize(16);
            if (MapUtils.isNotEmpty(sysUserInfos)) {
                superiorMap.put(sysUserInfos.get(key), null);
                receiver.setSuperiorPersonMap(superiorMap);
            }
        }
        return depmpIdLList;
    }

    /**
     * 根据用户id获取员工id或人员id
     *
     * @param userIdList
     */
    public static List<ReceiverFieldResultBo> getEmployeeOrPersonIdByUserId(List<ReceiverFieldResultBo> userIdList, String key) {
        // Every failure path here returns an empty list, unlike getUserIdByPersonOrEmployee, which
        // keeps the input on a null or empty answer.
        List<Long> idLList = userIdList.stream().map(bo -> bo.getFiledId()).collect(Collectors.toList());
        Map<String, Object> employeeInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "queryPersonInfoByUserIds", new Object[]{idLList});
        if (employeeInfos == null) {
            return Collections.emptyList();
        }
        if (!((Boolean) employeeInfos.get("success"))) {
            return Collections.emptyList();
        }
        Map<Long, Object> mapData = (Map<Long, Object>) employeeInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return Collections.emptyList();
        }
        for (Map.Entry<Long, Object> entry : mapData.entrySet()) {
            Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
            for (ReceiverFieldResultBo userIdBo : userIdList) {
                if (entry.getKey().equals(userIdBo.getFiledId())) {
                    // The value under key is stored as the person id whichever key is asked for,
                    // so with "employee" the person id field carries an employee id.
                    userIdBo.setPersonId((Long) nestMapData.get(key));
                    break;
                }
            }
        }
        return userIdList;
    }

    /**
     * 根据用户id获取员工id或人员id，跳过用户id为空的记录
     *
     * @param userIdList
     */
    public static List<ReceiverFieldResultBo> getEmployeeOrPersonIdByUserIdNew(List<ReceiverFieldResultBo> userIdList, String key) {
        // Differs from the method above only in leaving receivers with a null field id out of the
        // request.
        List<Long> idLList = userIdList.stream().filter(bo -> bo.getFiledId() != null).map(bo -> bo.getFiledId()).collect(Collectors.toList());
        Map<String, Object> employeeInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "queryPersonInfoByUserIds", new Object[]{idLList});
        if (employeeInfos == null) {
            return Collections.emptyList();
        }
        if (!((Boolean) employeeInfos.get("success"))) {
            return Collections.emptyList();
        }
        Map<Long, Object> mapData = (Map<Long, Object>) employeeInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return Collections.emptyList();
        }
        for (Map.Entry<Long, Object> entry : mapData.entrySet()) {
            Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
            for (ReceiverFieldResultBo userIdBo : userIdList) {
                if (entry.getKey().equals(userIdBo.getFiledId())) {
                    userIdBo.setPersonId((Long) nestMapData.get(key));
                    break;
                }
            }
        }
        return userIdList;
    }

    /**
     * 根据用户id获取直接上级用户id
     *
     * @param userIdList
     */
    public static List<ReceiverFieldResultBo> getLeaderByUserId(List<ReceiverFieldResultBo> userIdList) {
        // Two steps: user ids are resolved to person ids, and those person ids are passed to the
        // direct-superior lookup, which ends with superior user ids.
        List<ReceiverFieldResultBo> employeeList = ReceiverApiHelper.getEmployeeOrPersonIdByUserIdNew(userIdList, "person");
        return getLeaderByEmployee(employeeList);
    }

    public static List<ReceiverFieldResultBo> getLeaderByPersonId(List<ReceiverFieldResultBo> personIdList) {
        // 优先使用已有的人员id，没有时以字段id作为人员id
        List<Long> personIds = personIdList.stream().filter(result -> result.getPersonId() != null && result.getPersonId() > 0).map(bo -> bo.getPersonId()).collect(Collectors.toList());
        // The fallback applies only when no receiver has a positive person id; if some do, only
        // those are sent.
        if (CollectionUtils.isEmpty(personIds)) {
            personIds = personIdList.stream().map(bo -> bo.getFiledId()).collect(Collectors.toList());
        }
        // getLeaderUserId pairs the returned superiors with receivers by the id they were asked
        // for: the person id when there is one, else the field id.
        return getLeaderUserId(personIdList, HRPIWorkRoleServiceHelper.getDirectSuperior(personIds));
    }


    public static List<ReceiverFieldResultBo> getLeaderByEmployee(List<ReceiverFieldResultBo> employeeIdList) {
        // An empty input returns an empty list before any service call.
        if (CollectionUtils.isEmpty(employeeIdList)) return Collections.EMPTY_LIST;
        List<Long> idList = employeeIdList.stream().filter(bo -> bo.getPersonId() != null).map(bo -> bo.getPersonId()).collect(Collectors.toList());
        Map<Long, List<Map<String, Object>>> apiResult = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService", "getDirectSuperior", new Object[]{idList});
        for (Map.Entry<Long, List<Map<String, Object>>> entry : apiResult.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            Map<Long, Long> superiorMap = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Object> mapData : dataList) {
                // Each superior's "person.id" becomes a key with a null value, ready for the
                // user-id resolution at the end; a receiver with several superiors gets several
                // keys.
                superiorMap.put((Long) mapData.get("person.id"), null);
            }
            for (ReceiverFieldResultBo receiver : employeeIdList) {
                // The map goes to the first receiver with that person id; receivers whose person
                // id is not in the answer keep their previous superior map.
                if (entry.getKey().equals(receiver.getPersonId())) {
                    receiver.setSuperiorPersonMap(superiorMap);
                    break;
                }
            }
        }
        //获取系统用户id集合
        List<ReceiverFieldResultBo> superiorUserIdList = getUserIdByPersonOrEmployee(employeeIdList, "person");
        return superiorUserIdList;
    }

    public static List<ReceiverFieldResultBo> getLeaderByDepemp(List<ReceiverFieldResultBo> depempIdList) {
        List<Long> depempIds = depempIdList.stream().map(bo -> bo.getFiledId()).collect(Collectors.toList());
        // The service answer is keyed by employment-record id, which is the field id here, so it
        // pairs with receivers directly.
        return getLeaderUserId(depempIdList,HRPIWorkRoleServiceHelper.getDirectSuperiorByDepempId(depempIds));
    }

    private static List<ReceiverFieldResultBo> getLeaderUserId(List<ReceiverFieldResultBo> personIdList,Map<Long, List<Map<String, Object>>> map){
        for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
            for(ReceiverFieldResultBo receiverFieldResultBo : personIdList){
                // Null keys, null receivers and null field ids are skipped, and each matched
                // receiver gets its own new map, so receivers never share one.
                if(entry.getKey() != null && receiverFieldResultBo != null && receiverFieldResultBo.getFiledId() != null && entry.getKey().equals(receiverFieldResultBo.getPersonId() != null && receiverFieldResultBo.getPersonId() > 0 ? receiverFieldResultBo.getPersonId() : receiverFieldResultBo.getFiledId())){
                    Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(16);

                    List<Map<String, Object>> dataList = entry.getValue();
                    for (Map<String, Object> mapData : dataList) {
                        superiorPersonMap.put((Long) mapData.get("person.id"),null);
                    }
                    receiverFieldResultBo.setSuperiorPersonMap(superiorPersonMap);
                    break;
                }
            }
        }
        // Always finishes by converting the superior person ids into user ids under "person".
        return getUserIdByPersonOrEmployee(personIdList, "person");
    }
}
