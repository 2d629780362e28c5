/* Stand-in of the platform: a stored warning message as handed to callers, with its table rows. */
package kd.hr.hbp.common.model.warn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** rowData: one map per table row, keyed by the head fields' fieldNumber. */
public class MsgDataBo {
    private Long msgId;
    private Long warnSchemeId;
    private String channel;
    private String msgTitle;
    private String msgMain;
    private String msgEnd;
    private Long receiverId;
    private String receiverName;
    private Date createTime;
    private List<MsgDataHeadFieldBo> headFieldBos;
    private List<Map<String, Object>> rowData = new ArrayList<>();

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public Long getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(Long warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public void setMsgEnd(String msgEnd) {
        this.msgEnd = msgEnd;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(Long receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public List<MsgDataHeadFieldBo> getHeadFieldBos() {
        return headFieldBos;
    }

    public void setHeadFieldBos(List<MsgDataHeadFieldBo> headFieldBos) {
        this.headFieldBos = headFieldBos;
    }

    public List<Map<String, Object>> getRowData() {
        return rowData;
    }
}
