/*
 * Contract for one step that builds early-warning messages from the shared EarlyWarnContext and an
 * EngineLog.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

public interface IMessageBuilder {
    void buildMessage(EarlyWarnContext context, EngineLog engineLog);
}
