/* Stand-in of the platform: attachments of business objects. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;

public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The attachments of one attachment panel of an object, each with "url" and "name". */
    public static List<Map<String, Object>> getAttachments(String entityNumber, Object pkId, String attachmentKey) {
        throw new UnsupportedOperationException("the attachment service comes with a later issue");
    }

    public static String genCustomAttachUrl(DisposableUrlParam param) {
        throw new UnsupportedOperationException("the attachment service comes with a later issue");
    }
}
