/*
 * Contract of the message step of a run: builds the messages of the context, logging to the
 * given EngineLog.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

public interface IMessageProcessor {
    void processMessage(EarlyWarnContext context, EngineLog log);
}
