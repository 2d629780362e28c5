/*
 * The parsed placeholders of one channel's message template, per text part. A part without
 * placeholders has a null MsgFieldsTypes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;

/**
 * Plain holder with no checks: each setter stores the reference it is given, null included, and
 * each getter returns that same object, so changing a returned MsgFieldsTypes changes what this
 * holder carries.
 */
public class MessageFieldTypesBo {
    /**
     * Names the channel these parts were parsed for; nothing here ties it to the four parts, so
     * the caller must set it to match them.
     */
    private String channel;
    private MsgFieldsTypes msgFieldsTypesTitle;
    private MsgFieldsTypes msgFieldsTypesMain;
    private MsgFieldsTypes msgFieldsTypesEnd;
    /**
     * A single MsgFieldsTypes holds the placeholders of the whole table, not one per column.
     */
    private MsgFieldsTypes msgFieldsTypesTable;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public MsgFieldsTypes getMsgFieldsTypesTitle() {
        return msgFieldsTypesTitle;
    }

    public void setMsgFieldsTypesTitle(MsgFieldsTypes msgFieldsTypesTitle) {
        this.msgFieldsTypesTitle = msgFieldsTypesTitle;
    }

    public MsgFieldsTypes getMsgFieldsTypesMain() {
        return msgFieldsTypesMain;
    }

    public void setMsgFieldsTypesMain(MsgFieldsTypes msgFieldsTypesMain) {
        this.msgFieldsTypesMain = msgFieldsTypesMain;
    }

    public MsgFieldsTypes getMsgFieldsTypesEnd() {
        return msgFieldsTypesEnd;
    }

    public void setMsgFieldsTypesEnd(MsgFieldsTypes msgFieldsTypesEnd) {
        this.msgFieldsTypesEnd = msgFieldsTypesEnd;
    }

    public MsgFieldsTypes getMsgFieldsTypesTable() {
        return msgFieldsTypesTable;
    }

    public void setMsgFieldsTypesTable(MsgFieldsTypes msgFieldsTypesTable) {
        this.msgFieldsTypesTable = msgFieldsTypesTable;
    }
}
