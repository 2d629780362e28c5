/* Stand-in of the platform: files attached to a message, with their names in the same order. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageAttachment {
    private List<byte[]> attachments;
    private List<String> attachmentNames;

    public MessageAttachment(List<byte[]> attachments, List<String> attachmentNames) {
        this.attachments = attachments;
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }
}
