/*
 * Pairs a DataSet with the id of the user who receives it, one object per receiver, with no logic
 * beyond getters and setters.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class WarnUserDataBo {
    /**
     * Data rows for this receiver; this class only stores the reference.
     */
    private DataSet body;
    /**
     * 接收者用户id
     */
    private Long receiverUserId;

    public DataSet getBody() {
        return body;
    }

    public void setBody(DataSet body) {
        this.body = body;
    }

    public Long getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(Long receiverUserId) {
        this.receiverUserId = receiverUserId;
    }
}
