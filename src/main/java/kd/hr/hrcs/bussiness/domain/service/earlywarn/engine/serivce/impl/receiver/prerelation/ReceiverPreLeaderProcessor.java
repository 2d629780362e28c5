/*
 * Resolves direct leaders as receivers by sending each source kind to a ReceiverApiHelper leader
 * lookup. System users, persons and organization staff records each have their own lookup, while
 * employee rows are first converted to person rows and then use the person lookup. getUsersList is
 * the DataSet entry point; it relies on the base class to group the receiver fields and pick one
 * of these conversions. A single instance is shared through getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

/**
 * @desc 接收人-直接主管字段
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreLeaderProcessor extends AbstractReceiverPreProcessor {

    /**
     * Declared volatile for the double-checked lock in getInstance.
     */
    private static volatile ReceiverPreLeaderProcessor service = null;

    public static ReceiverPreLeaderProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverPreLeaderProcessor.class) {
                if (service == null) {
                    service = new ReceiverPreLeaderProcessor();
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
        // Delegates to the base DataSet path, which merges the lists returned by the conversions
        // below.
        return super.parseUsersList(dataSet, warnScheme, dyEntries);
    }

    @Override
    public List<ReceiverFieldResultBo> processSysUserTrans(List<ReceiverFieldResultBo> userIdList) {
        return ReceiverApiHelper.getLeaderByUserId(userIdList);
    }

    @Override
    public List<ReceiverFieldResultBo> processPersonTrans(List<ReceiverFieldResultBo> personIdLList) {
        return ReceiverApiHelper.getLeaderByPersonId(personIdLList);
    }

    @Override
    public List<ReceiverFieldResultBo> processEmployeeTrans(List<ReceiverFieldResultBo> employeeIdLList) {
        // The rows returned by the employee-to-person step, not the original employee rows, are
        // the ones passed to the person leader lookup.
        List<ReceiverFieldResultBo> personIdLList = ReceiverApiHelper.getPersonIdByEmployeeId(employeeIdLList);
        return ReceiverApiHelper.getLeaderByPersonId(personIdLList);
    }

    @Override
    public List<ReceiverFieldResultBo> processDepempTrans(List<ReceiverFieldResultBo> depempIdList) {
        return ReceiverApiHelper.getLeaderByDepemp(depempIdList);
    }


}
