/*
 * Contract of the service that runs one early-warning execution from its request parameters.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;

public interface IEarlyWarnService {
    void execute(WarnExecuteParamBo warnExecuteParamBo);
}
