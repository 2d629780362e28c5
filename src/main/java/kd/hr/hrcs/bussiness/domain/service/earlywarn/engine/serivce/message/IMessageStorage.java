/*
 * Contract for persisting early-warning messages. It stores them and updates their stored head
 * from the run's context and log. It also converts a source object plus a MsgDataPersistBo into
 * the generic MsgFinalPersistObj<T,E> that the storage side consumes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataPersistBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgFinalPersistObj;

@ExcludeFromJacocoGeneratedReport
public interface IMessageStorage<T,E> {

    void storeMessage(EarlyWarnContext context, EngineLog engineLog);

    void updateStoreMessageHead(EarlyWarnContext context, EngineLog engineLog);

    MsgFinalPersistObj<T,E> toStoreApiObj(Object source, MsgDataPersistBo persistBo);
}
