/*
 * The message template of one channel of a scheme: title, body, ending, table title and the table
 * columns (null when the channel has no table configuration).
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import java.util.List;

public class MessageContentConfigBo {
    private String channel;
    private String msgTitle;
    private String msgMain;
    private String msgEnd;
    private String msgTableTitle;
    private List<MessageTableConfigBo> msgTable;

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

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public String getMsgEnd() {
        return msgEnd;
    }

    public void setMsgEnd(String msgEnd) {
        this.msgEnd = msgEnd;
    }

    public void setMsgTableTitle(String msgTableTitle) {
        this.msgTableTitle = msgTableTitle;
    }

    public List<MessageTableConfigBo> getMsgTable() {
        return msgTable;
    }

    public void setMsgTable(List<MessageTableConfigBo> msgTable) {
        this.msgTable = msgTable;
    }
}
