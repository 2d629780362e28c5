/*
 * Checks how finished messages are handed over for sending. A batch cached under a key is sent
 * once by that key, and messages lacking a channel, receivers, title or content are dropped. Email
 * messages also carry the attachment files of their scheme. Each test uses fixed message ids and
 * reads back the stored rows for exactly those ids.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

class MessageSenderTest {

    /**
     * The receiver varargs become the receiver list. Passing none gives an empty list, which makes
     * the message incomplete.
     */
    private static HRMessageInfo message(String id, String channel, String title, String content, String plainText, Long... receivers) {
        HRMessageInfo m = new HRMessageInfo();
        m.setId(id);
        m.setChannel(channel);
        m.setTitle(title);
        m.setContent(content);
        m.setPlainTextContent(plainText);
        m.setReceiverUserIds(List.of(receivers));
        return m;
    }

    /**
     * Each stored row is rendered as "id receivers channel content" so that whole lists compare in
     * one assertion. The id range limits the rows to this test's messages.
     */
    private static List<String> sent(long fromMsgId, long toMsgId) {
        return TestData.rows("SELECT FMSGID, FRECEIVERS, FNOTIFYTYPE, FCONTENT FROM T_MSG_MESSAGE WHERE FMSGID BETWEEN ? AND ? ORDER BY FMSGID", fromMsgId, toMsgId)
                .stream().map(r -> r.get("FMSGID") + " " + r.get("FRECEIVERS") + " " + r.get("FNOTIFYTYPE") + " " + r.get("FCONTENT"))
                .collect(Collectors.toList());
    }

    @Test
    void aCachedBatchIsSentOnceByItsKey() {
        MessageSender sender = MessageSender.getInstance();
        sender.cacheMessage("h8-batch", List.of(message("8201", "msgcenter", "T1", "body", null, 1001L, 1002L),
                message("8202", "email", "T2", "mail", null, 1003L)));
        Map<String, Object> result = sender.sendMessage("h8-batch");
        assertEquals(Boolean.TRUE, result.get("success"));
        String nl = System.lineSeparator();
        // Receiver ids are stored comma-joined. The stored content is the title, a line separator,
        // then the content.
        assertEquals(List.of("8201 1001,1002 msgcenter T1" + nl + "body", "8202 1003 email T2" + nl + "mail"), sent(8201, 8202));
        // The first send consumes the cache entry. A second send by the same key returns null and
        // stores nothing more.
        assertNull(sender.sendMessage("h8-batch"));
        assertEquals(2, sent(8201, 8202).size());
    }

    @Test
    void incompleteMessagesAreLeftOutAndPlainTextStandsInForMissingContent() {
        MessageSender sender = MessageSender.getInstance();
        sender.cacheMessage("", List.of(message("8210", "sms", "T", "c", null, 1001L)));
        // An empty key returns null and sends nothing, so 8210 never appears in the later check.
        assertNull(sender.sendMessage(""));
        // Only 8211 is complete: 8212 has no receivers, 8213 a blank title, 8214 blank content and
        // 8215 an empty channel. 8211 has no content, so its plain text is stored in its place.
        sender.cacheMessage("h8-mixed", List.of(message("8211", "sms", "T", null, "plain", 1001L),
                message("8212", "sms", "T", "c", null), message("8213", "sms", " ", "c", null, 1001L),
                message("8214", "sms", "T", " ", null, 1001L), message("8215", "", "T", "c", null, 1001L)));
        sender.sendMessage("h8-mixed");
        assertEquals(List.of("8211 1001 sms T" + System.lineSeparator() + "plain"), sent(8210, 8215));
    }

    @Test
    void aSchemesEmailAttachmentsAreItsFilesOnTheAttachmentPanelInOrder() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME) VALUES (8220, 'h8 attachments')");
        // Attachment URLs are resolved under the temp file cache, so the files are written there
        // first.
        Path dir = TempFileCache.resolve("h8/attachments");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("policy.txt"), "renew in time", StandardCharsets.UTF_8);
        Files.write(dir.resolve("form.bin"), new byte[]{1, 2, 3});
        // The two attachmentfield rows are inserted out of sequence order. A third row sits on
        // another panel and must be ignored.
        Db.update("INSERT INTO T_BOS_ATTACHMENT (FID, FENTITYNUM, FINTERID, FATTACHMENTPANEL, FSEQ, FNAME, FURL) VALUES "
                + "(8221, 'hrcs_warnscheme', '8220', 'attachmentfield', 2, 'Form.bin', 'h8/attachments/form.bin'), "
                + "(8222, 'hrcs_warnscheme', '8220', 'attachmentfield', 1, 'Policy.txt', 'h8/attachments/policy.txt'), "
                + "(8223, 'hrcs_warnscheme', '8220', 'otherpanel', 3, 'Other.txt', 'h8/attachments/policy.txt')");
        EarlyWarnContext context = new EarlyWarnContext(new HRBaseServiceHelper("hrcs_warnscheme").loadSingle(8220L), null, 0L, null, null);
        MessageAttachment attachment = MessageSender.getInstance().getEmailMessageAttachment(context);
        // The names follow FSEQ, not insertion order or row id.
        assertEquals(List.of("Policy.txt", "Form.bin"), attachment.getAttachmentNames());
        assertEquals("renew in time", new String(attachment.getAttachments().get(0), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1, 2, 3}, attachment.getAttachments().get(1));
        context.setSendMessageInfoList(List.of(message("8224", "msgcenter", "T", "c", null, 1001L), message("8225", "email", "T", "c", null, 1001L)));
        MessageSender.getInstance().sendMessage(context);
        // Only the email message gets attachments. "renew in time" is 13 bytes in UTF-8, hence
        // "Policy.txt (13 bytes)".
        assertEquals(List.of("8224 null", "8225 Policy.txt (13 bytes), Form.bin (3 bytes)"), TestData.rows("SELECT FMSGID, FATTACHMENTS FROM "
                + "T_MSG_MESSAGE WHERE FMSGID IN (8224, 8225) ORDER BY FMSGID").stream().map(r -> r.get("FMSGID") + " " + r.get("FATTACHMENTS")).collect(Collectors.toList()));
    }

    @Test
    void anAttachmentThatCannotBeReadFailsTheSendInsteadOfDroppingTheAttachments() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME) VALUES (8230, 'h8 unreadable')");
        Files.createDirectories(TempFileCache.resolve("h8/folder"));
        Db.update("INSERT INTO T_BOS_ATTACHMENT (FID, FENTITYNUM, FINTERID, FATTACHMENTPANEL, FSEQ, FNAME, FURL) VALUES "
                + "(8231, 'hrcs_warnscheme', '8230', 'attachmentfield', 1, 'Folder', 'h8/folder')");
        EarlyWarnContext context = new EarlyWarnContext(new HRBaseServiceHelper("hrcs_warnscheme").loadSingle(8230L), null, 0L, null, null);
        assertThrows(KDBizException.class, () -> MessageSender.getInstance().getEmailMessageAttachment(context));
    }
}
