/*
 * Turns the position entries on a receiver setting into receiver rows of person ids per position.
 * Unlike the organization processor, it gathers all position ids first and makes a single
 * getAllUsersOfPosition call. It then builds one row per key of the returned map, using that key
 * as the field id and the key's person ids as keys of superiorPersonMap. The rows are passed to
 * ReceiverApiHelper.getUserIdByPersonOrEmployee with "person", and its list is returned. One
 * shared instance is handed out through getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

/**
 * @desc 接收人-岗位字段
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPositionProcessor {

    private ReceiverPositionProcessor() {
    }

    /**
     * Declared volatile so that the double-checked lock in getInstance publishes a fully built
     * instance.
     */
    private static volatile ReceiverPositionProcessor service = null;

    public static ReceiverPositionProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverPositionProcessor.class) {
                if (service == null) {
                    service = new ReceiverPositionProcessor();
                }
            }
        }
        return service;
    }

    public List<ReceiverFieldResultBo> parseUsers(DynamicObject dynamicObject) {
        DynamicObjectCollection positionEntryColl = dynamicObject.getDynamicObjectCollection("positionentry");
        // A null or empty entry collection returns an empty list before the remote call.
        if (null == positionEntryColl || positionEntryColl.isEmpty()) {
            return Collections.emptyList();
        }
        // Ids are taken in entry order and are not deduplicated, so a position listed twice is
        // sent twice.
        List<Long> positionIds = positionEntryColl.stream().map(entryDy -> entryDy.getDynamicObject("position").getLong("id")).collect(Collectors.toList());
        Map<Long, Set<Long>> apiResult = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getAllUsersOfPosition", new Object[]{"1", positionIds});

        // Rows follow the keys of the service result, not the entries, so a position missing from
        // the result gets no row.
        List<ReceiverFieldResultBo> fieldList = Lists.newArrayListWithCapacity(apiResult.size());

        for (Map.Entry<Long, Set<Long>> entry : apiResult.entrySet()) {
            ReceiverFieldResultBo receiver = new ReceiverFieldResultBo();
            receiver.setFiledId(entry.getKey());
            Set<Long> valueList = entry.getValue();
            Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(16);
            valueList.stream().forEach(personId -> {
                // The value is always null; the person id is the key, so duplicates within one
                // position collapse.
                superiorPersonMap.put(personId, null);
            });
            receiver.setSuperiorPersonMap(superiorPersonMap);
            fieldList.add(receiver);
        }
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(fieldList, "person");
    }

}
