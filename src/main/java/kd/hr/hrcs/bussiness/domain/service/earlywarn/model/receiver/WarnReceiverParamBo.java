/*
 * Input of an IReceiverProcessor.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver;

public class WarnReceiverParamBo {
}
