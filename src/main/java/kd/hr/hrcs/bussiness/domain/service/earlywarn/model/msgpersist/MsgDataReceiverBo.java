/*
 * One receiver of a stored message: the user id (as text) and the user's name.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist;

public class MsgDataReceiverBo {
    private String receiverId;
    private String receiverName;

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
