/*
 * Resolves SELF-type receivers, where each referenced id stands for the receiver itself.
 * ReceiverPreRelationProcessor reaches it through getInstance, and getUsersList is the reflective
 * entry point that hands the work to the base class's parseUsersList. The process*Trans overrides
 * convert ids per kind: user ids map to themselves, person and employee ids get a placeholder map
 * before ReceiverApiHelper resolves them, and depemp ids go straight to ReceiverApiHelper.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

/**
 * SELF类型接收人处理器
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreSelfProcessor extends AbstractReceiverPreProcessor {

    // 线程安全单例
    private static volatile ReceiverPreSelfProcessor service = null;

    /**
     * 获取单例实例
     *
     * @return
     */
    public static ReceiverPreSelfProcessor getInstance() {
        // Same double-checked locking as the relation processor, with the volatile field making
        // the published instance visible to threads that skip the lock.
        if (service == null) {
            synchronized (ReceiverPreSelfProcessor.class) {
                if (service == null) {
                    service = new ReceiverPreSelfProcessor();
                }
            }
        }
        return service;
    }


    /**
     * 解析接收人处理
     *
     * @param dataSet
     * @param warnScheme
     * @param dyEntries
     * @return
     */
    public List<ReceiverFieldResultBo> getUsersList(DataSet dataSet,
                                                    DynamicObject warnScheme, Set<String> dyEntries) {
        // Its name and parameters match what dealSysPlugin looks up and invokes reflectively.
        return super.parseUsersList(dataSet, warnScheme, dyEntries);
    }

    /**
     * 用户处理
     *
     * @param userIdList
     */
    @Override
    public List<ReceiverFieldResultBo> processSysUserTrans(List<ReceiverFieldResultBo> userIdList) {
        // A user id already is the receiver, so its superior map points the id to itself; for
        // example, field id 42 becomes {42=42}, and cacheUserMap then looks up that user's own
        // name.
        for (ReceiverFieldResultBo receiver : userIdList) {
            Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(1);
            superiorPersonMap.put(receiver.getFiledId(), receiver.getFiledId());
            receiver.setSuperiorPersonMap(superiorPersonMap);
        }
        return userIdList;
    }

    /**
     * 人员处理
     *
     * @param personIdLList
     * @return
     */
    @Override
    public List<ReceiverFieldResultBo> processPersonTrans(List<ReceiverFieldResultBo> personIdLList) {
        // Each person id is put in the map with a null value, and the list returned is the one
        // from ReceiverApiHelper.getUserIdByPersonOrEmployee with type person.
        for (ReceiverFieldResultBo receiver : personIdLList) {
            Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(1);
            superiorPersonMap.put(receiver.getFiledId(), null);
            receiver.setSuperiorPersonMap(superiorPersonMap);
        }
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(personIdLList, "person");
    }

    /**
     * 员工处理
     *
     * @param employeeIdLList
     * @return
     */
    @Override
    public List<ReceiverFieldResultBo> processEmployeeTrans(List<ReceiverFieldResultBo> employeeIdLList) {
        // Same as persons, but resolved with type employee.
        for (ReceiverFieldResultBo receiver : employeeIdLList) {
            Map<Long, Long> superiorPersonMap = Maps.newHashMapWithExpectedSize(1);
            superiorPersonMap.put(receiver.getFiledId(), null);
            receiver.setSuperiorPersonMap(superiorPersonMap);
        }
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(employeeIdLList, "employee");
    }

    /**
     * 任职经历处理
     *
     * @param depempIdList
     * @return
     */
    @Override
    public List<ReceiverFieldResultBo> processDepempTrans(List<ReceiverFieldResultBo> depempIdList) {
        // No placeholder map is set here; the conversion is left entirely to
        // ReceiverApiHelper.getUserIdByDepemp.
        return ReceiverApiHelper.getUserIdByDepemp(depempIdList);
    }

}
