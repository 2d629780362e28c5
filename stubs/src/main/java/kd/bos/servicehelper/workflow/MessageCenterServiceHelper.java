/*
 * Stand-in of the platform: the message centre. Each message sent becomes a row of wf_msg_message; its attached files are
 * kept on the row as their names and sizes ("Policy.txt (43 bytes)", comma-separated).
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Db;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** Sends the messages; the answer has "success", "description" and "data" ("successMsgIds"). */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> sent = new ArrayList<>();
        for (MessageInfo m : messages) {
            long id = Db.nextId();
            String receivers = m.getUserIds() == null ? "" : m.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
            Db.update("INSERT INTO T_MSG_MESSAGE (FID, FMSGID, FTITLE, FCONTENT, FRECEIVERS, FNOTIFYTYPE, FTYPE, FSOURCE, FCONTENTURL, FATTACHMENTS) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, m.getId(), text(m.getMessageTitle()), text(m.getMessageContent()),
                    receivers, m.getNotifyType(), m.getType(), m.getSource(), m.getContentUrl(), attachments(m));
            sent.add(m.getId() == null ? id : m.getId());
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", sent);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("description", sent.size() + " sent");
        result.put("data", data);
        return result;
    }

    private static String attachments(MessageInfo m) {
        if (m.getAttachment() == null) {
            return null;
        }
        List<String> files = new ArrayList<>();
        for (int i = 0; i < m.getAttachment().getAttachmentNames().size(); i++) {
            files.add(m.getAttachment().getAttachmentNames().get(i) + " (" + m.getAttachment().getAttachments().get(i).length + " bytes)");
        }
        return String.join(", ", files);
    }

    private static String text(Object localeString) {
        return localeString == null ? null : localeString.toString();
    }
}
