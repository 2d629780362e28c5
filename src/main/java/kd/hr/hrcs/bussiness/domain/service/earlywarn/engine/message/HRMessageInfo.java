/*
 * Mutable holder for one outgoing early-warn message. It carries the recipients (user ids plus a
 * map of custom receivers keyed by string), the channel, title, main text, tables, ending text,
 * full and plain-text content, a group-dimension value, and a content URL and a mobile content
 * URL. It has no logic beyond accessors. Setters keep the references they are given, so later
 * changes to a passed list or map show through.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;

public class HRMessageInfo {

    private String id;
    private String recName;
    private String channel;
    private String title;
    private String msgMain;
    /**
     * Package-private, unlike the other fields, so classes in the same package can read or assign
     * it directly and skip the null guard in its getter.
     */
    List<List<MessageTableConfigBo>> msgTableLists;
    private String msgEnd;
    private String content;
    private String plainTextContent;
    private String groupDimValue;
    private List<Long> receiverUserIds;
    private Map<String, List<String>> customReceivers;
    private String contentUrl;
    private String mobContentUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public List<List<MessageTableConfigBo>> getMsgTableLists() {
        // A null field yields a new empty list that is not stored, so items added to the returned
        // list are lost until a list is set; the other getters return null when unset.
        if (msgTableLists == null) {
            return new ArrayList<>(0);
        }
        return msgTableLists;
    }

    public void setMsgTableLists(List<List<MessageTableConfigBo>> msgTableLists) {
        this.msgTableLists = msgTableLists;
    }

    public String getMsgEnd() {
        return msgEnd;
    }

    public void setMsgEnd(String msgEnd) {
        this.msgEnd = msgEnd;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored list itself, not a copy, and null if it was never set.
     */
    public List<Long> getReceiverUserIds() {
        return receiverUserIds;
    }

    public void setReceiverUserIds(List<Long> receiverUserIds) {
        this.receiverUserIds = receiverUserIds;
    }

    /**
     * Null until set; the map is returned as stored.
     */
    public Map<String, List<String>> getCustomReceivers() {
        return customReceivers;
    }

    public void setCustomReceivers(Map<String, List<String>> customReceivers) {
        this.customReceivers = customReceivers;
    }

    public String getPlainTextContent() {
        return plainTextContent;
    }

    public void setPlainTextContent(String plainTextContent) {
        this.plainTextContent = plainTextContent;
    }

    public String getGroupDimValue() {
        return groupDimValue;
    }

    public void setGroupDimValue(String groupDimValue) {
        this.groupDimValue = groupDimValue;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }
}
