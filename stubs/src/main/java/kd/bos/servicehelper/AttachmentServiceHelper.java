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
        List<Map<String, Object>> attachments = new java.util.ArrayList<>();
        for (Map<String, Object> row : host.Db.query("SELECT FURL, FNAME FROM T_BOS_ATTACHMENT WHERE FENTITYNUM = ? AND FINTERID = ? "
                + "AND FATTACHMENTPANEL = ? ORDER BY FSEQ, FID", entityNumber, String.valueOf(pkId), attachmentKey)) {
            Map<String, Object> attachment = new java.util.HashMap<>();
            attachment.put("url", row.get("FURL"));
            attachment.put("name", row.get("FNAME"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** A download URL of a file: the file's path, with the entity, object and permission item it is downloaded under. */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return param.getPath() + (param.getPath().contains("?") ? "&" : "?") + "entitynum=" + param.getEntityNum()
                + "&pkid=" + param.getPkId() + "&permitem=" + param.getPermItem();
    }
}
