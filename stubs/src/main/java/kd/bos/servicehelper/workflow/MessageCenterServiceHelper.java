/* Stand-in of the platform: the message centre. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** Sends the messages; the answer has "success", "description" and "data" ("successMsgIds"). */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        throw new UnsupportedOperationException("sending through the message centre comes with a later issue");
    }
}
