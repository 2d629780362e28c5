/*
 * Input of an IReceiverProcessor: the warning scheme whose receiver configuration is read.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver;

import kd.bos.dataentity.entity.DynamicObject;

public class WarnReceiverParamBo {
    private DynamicObject warnScheme;

    public DynamicObject getWarnScheme() {
        return warnScheme;
    }

    public void setWarnScheme(DynamicObject warnScheme) {
        this.warnScheme = warnScheme;
    }
}
