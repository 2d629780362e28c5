/*
 * Turns the administrative-organization entries on a receiver setting into receiver rows, each
 * holding the person ids found under one organization. parseUsers walks the "adminorgentry" rows
 * and calls the hrpi person service getAllUsersOfOrg once per row, passing that row's containssub
 * flag. Every returned person id becomes a key of the row's superiorPersonMap. The finished rows
 * go to ReceiverApiHelper.getUserIdByPersonOrEmployee with the "person" key, and its list is the
 * result. A single lazily created instance is shared through getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.adminorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

/**
 * @desc 接收人-行政组织字段
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverAdminOrgProcessor {

    private ReceiverAdminOrgProcessor() {
    }

    /**
     * Declared volatile so that the double-checked lock in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile ReceiverAdminOrgProcessor service = null;

    public static ReceiverAdminOrgProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverAdminOrgProcessor.class) {
                if (service == null) {
                    service = new ReceiverAdminOrgProcessor();
                }
            }
        }
        return service;
    }

    public List<ReceiverFieldResultBo> parseUsers(DynamicObject dynamicObject) {
        DynamicObjectCollection adminOrgEntryColl = dynamicObject.getDynamicObjectCollection("adminorgentry");
        // A null or empty entry collection returns an empty list without calling any service.
        if (null == adminOrgEntryColl || adminOrgEntryColl.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReceiverFieldResultBo> fieldList = Lists.newArrayListWithCapacity(adminOrgEntryColl.size());

        for (DynamicObject entryDy : adminOrgEntryColl) {
            Long adminOrgId = entryDy.getDynamicObject("adminorgfield").getLong("id");
            // The service is called once per entry with a one-element id list, so n entries cost n
            // remote calls.
            Map<Long, Set<Long>> apiResult = (Map<Long, Set<Long>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getAllUsersOfOrg", new Object[]{"1", Lists.newArrayList(adminOrgId), entryDy.getBoolean("containssub")});

            ReceiverFieldResultBo receiver = new ReceiverFieldResultBo();
            receiver.setFiledId(adminOrgId);
            Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(16);
            // Person ids under every key of the result are merged into one map, so a person
            // returned under two keys appears once.
            for (Map.Entry<Long, Set<Long>> entry : apiResult.entrySet()) {
                Set<Long> valueList = entry.getValue();
                valueList.stream().forEach(personId -> {
                    // Only the key matters here; the value is always null, so the map acts as a
                    // set of person ids.
                    superiorPersonMap.put(personId, null);
                });
            }
            receiver.setSuperiorPersonMap(superiorPersonMap);
            fieldList.add(receiver);
        }
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(fieldList, "person");
    }

}
