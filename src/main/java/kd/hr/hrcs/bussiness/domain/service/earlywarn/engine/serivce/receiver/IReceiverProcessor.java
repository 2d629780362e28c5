/*
 * Contract that resolves a WarnReceiverParamBo into a list of Long user identifiers who should
 * receive a warning.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.receiver;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.WarnReceiverParamBo;

@ExcludeFromJacocoGeneratedReport
public interface IReceiverProcessor {
    List<Long> parseUsers(WarnReceiverParamBo paramBo);
}
