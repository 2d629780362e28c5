/*
 * Turns early-warning message records into platform messages and sends them in one batch, and
 * loads a warning scheme's attached files for email. Messages can be sent straight from an
 * EarlyWarnContext, or stored first as JSON in the "hrcs" app cache with cacheMessage and sent
 * later by key. The key-based send always removes the key afterwards, so a cached batch goes out
 * through it at most once. Both send paths end in the private list overload, which filters and
 * maps entries before the single batch call.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * 预警消息发送器
 */
public class MessageSender {
    public static final Log LOGGER = LogFactory.getLog(MessageSender.class);
    /**
     * Compared case-insensitively with each message's channel, so "MsgCenter" also selects the
     * message-center notify type.
     */
    public static  String MESSAGE_CHANNELS_MC = "msgcenter";
    public static  String MESSAGE_CHANNELS_SMS = "sms";
    //缓存消息
    private static final IHRAppCache CACHE = HRAppCache.get("hrcs");

    private MessageSender() {
    }

    /**
     * volatile makes a fully built instance visible to threads that read it in the unsynchronized
     * first check of getInstance.
     */
    private static volatile MessageSender service = null;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each building one.
     */
    public static MessageSender getInstance() {
        if(service==null){
            synchronized(MessageSender.class){
                if (service == null) {
                    service = new MessageSender();
                }
            }
        }
        return service;
    }

    /**
     * 发送消息
     */
    public Map<String, Object> sendMessage(EarlyWarnContext context) {
        return sendMessage(context.getSendMessageInfoList(), getEmailMessageAttachment(context));
    }

    /**
     * 发送消息
     */
    public Map<String, Object> sendMessage(String key) {
        // Any failure, including a bad id that parseLong rejects, is logged and gives null instead
        // of being thrown to the caller.
        try{
            String sendMessage = CACHE.get(key, String.class);
            if(HRStringUtils.isEmpty(sendMessage)){
                return null;
            }
            List<HRMessageInfo> sendMessageInfoList = SerializationUtils.fromJsonStringToList(sendMessage, HRMessageInfo.class);
            // Null is returned for an empty list too, not just for a missing entry.
            if (!CollectionUtils.isNotEmpty(sendMessageInfoList)) {
                return null;
            }
            return sendMessage(sendMessageInfoList, null);
        } catch (Exception ex) {
            LOGGER.error("MessageSender.sendMessage_error", ex);
        } finally {
            // Runs on every path, including both early null returns and the error path, so a key
            // cannot be sent twice.
            CACHE.remove(key);
        }
        return null;
    }

    /**
     * 缓存消息
     */
    public void cacheMessage(String key, List<HRMessageInfo> sendMessageInfoList) {
        // A blank key or an empty list stores nothing, so sending by that key later finds no entry
        // and returns null.
        if (StringUtils.isBlank(key) || CollectionUtils.isEmpty(sendMessageInfoList)) {
            return;
        }
        // The list is stored as a JSON string, which sendMessage(String) reads back with
        // fromJsonStringToList; 36000 is passed to the cache as the entry's expiry.
        CACHE.put(key, SerializationUtils.toJsonString(sendMessageInfoList), 36000);
    }

    /**
     * 移除缓存
     */
    public void removeKey(String key) {
        try {
            CACHE.remove(key);
        } catch (Exception ex) {
            LOGGER.error("MessageSender.removeKey_error", ex);
        }
    }

    /**
     * 发送消息
     */
    private Map<String, Object> sendMessage(List<HRMessageInfo> hrMessageInfos, MessageAttachment attachment) {
        if (CollectionUtils.isEmpty(hrMessageInfos)) {
            return null;
        }
        List<MessageInfo> messageInfoList = Lists.newArrayListWithCapacity(hrMessageInfos.size());
        // Read once, before the loop: every message in the batch gets the current user as sender
        // and shares the same localized tag.
        Long currUserId = RequestContext.get().getCurrUserId();
        LocaleString messageTag = new LocaleString(
                ResManager.loadKDString("预警消息通知", "MessageAction_10", "hrmp-hrcs-warn-business", new Object[0]));
        for (HRMessageInfo hrMessageInfo : hrMessageInfos) {
            String channel = hrMessageInfo.getChannel();
            // An entry is skipped, not rejected, when it has no receivers, a blank title, a blank
            // channel, or both content fields blank; content is used when present, otherwise the
            // plain-text content.
            if (CollectionUtils.isEmpty(hrMessageInfo.getReceiverUserIds())
                || StringUtils.isBlank(hrMessageInfo.getTitle())
                || (StringUtils.isBlank(hrMessageInfo.getContent()) && StringUtils.isBlank(hrMessageInfo.getPlainTextContent()))
                || StringUtils.isBlank(channel)) {
                continue;
            }
            MessageInfo messageInfo = new MessageInfo();
            // The id must be a numeric string; otherwise NumberFormatException leaves this method
            // and no message in the batch is sent.
            messageInfo.setId(Long.parseLong(hrMessageInfo.getId()));
            messageInfo.setMessageTitle(new LocaleString(hrMessageInfo.getTitle()));
            if (MESSAGE_CHANNELS_SMS.equalsIgnoreCase(channel)) {
                messageInfo.setMessageContent(new LocaleString(
                    "【" + hrMessageInfo.getTitle() + "】" + (StringUtils.isNotBlank(hrMessageInfo.getContent()) ?  hrMessageInfo.getContent() : hrMessageInfo.getPlainTextContent())
                ));
            } else {
                messageInfo.setMessageContent(new LocaleString(
                    StringUtils.isNotBlank(hrMessageInfo.getContent()) ? hrMessageInfo.getContent() : hrMessageInfo.getPlainTextContent()
                ));
            }
            /*
             * 此处修改消息内容，将标题也作为消息内容的一部分。
             */
            messageInfo.setMessageContent(new LocaleString(
                    hrMessageInfo.getTitle() + System.lineSeparator() + (StringUtils.isNotBlank(hrMessageInfo.getContent()) ? hrMessageInfo.getContent() : hrMessageInfo.getPlainTextContent())
            ));
            messageInfo.setUserIds(hrMessageInfo.getReceiverUserIds());
            messageInfo.setType("warning");
            messageInfo.setSource("hrcs");
            messageInfo.setMessageTag(messageTag);
            messageInfo.setSenderId(currUserId);

            // For the message-center channel the platform MC number is used; any other channel is
            // passed through as the notify type and marked noSaveMessage.
            if (MESSAGE_CHANNELS_MC.equalsIgnoreCase(channel)) {
                messageInfo.setNotifyType(MessageChannels.MC.getNumber());
            } else {
                messageInfo.setNotifyType(channel);
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                //不需要写入消息
                param.put("noSaveMessage", true);
                messageInfo.setParams(param);
                if (MessageChannels.EMAIL.getNumber().equalsIgnoreCase(channel) && verifyMessageAttachment(attachment)) {
                    messageInfo.setAttachment(attachment);
                }
            }
            if(StringUtils.isNotBlank(hrMessageInfo.getContentUrl())) {
                messageInfo.setContentUrl(hrMessageInfo.getContentUrl());
            }
            if (StringUtils.isNotBlank(hrMessageInfo.getMobContentUrl())) {
                messageInfo.setMobContentUrl(hrMessageInfo.getMobContentUrl());
                LOGGER.info("MessageSender_MobContextUrl:{}", hrMessageInfo.getMobContentUrl());
            }
             messageInfoList.add(messageInfo);
        }
        // Every entry skipped gives an empty batch, which is still passed on, and the helper's
        // result map is returned unchanged.
        return MessageCenterServiceHelper.batchSendMessages(messageInfoList);
    }

    /**
     * True only when the attachment exists and both its file list and its name list are non-null
     * and non-empty; the two sizes are not compared.
     */
    private boolean verifyMessageAttachment(MessageAttachment attachment) {
        if(null == attachment) {
            return false;
        }
        if ( null == attachment.getAttachments() || 0 == attachment.getAttachments().size()) {
            return false;
        }
        if (null == attachment.getAttachmentNames() || 0 == attachment.getAttachmentNames().size()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the files on the scheme's "attachmentfield" into memory, one byte array per file, and
     * fills the file and name lists in the same order, so index i of each refers to one
     * attachment.
     */
    public MessageAttachment getEmailMessageAttachment(EarlyWarnContext context) {
        try {
            DynamicObject warnScheme = context.getWarnScheme();
            List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("hrcs_warnscheme",
                warnScheme.getPkValue(), "attachmentfield");
            List<byte[]> files = Lists.newArrayListWithCapacity(10);
            List<String> fileNames = Lists.newArrayListWithCapacity(10);
            MessageAttachment attachment = new MessageAttachment(files, fileNames);
            for (Map<String, Object> m : attachments) {
                // String.valueOf turns a missing key into the text "null" rather than a null
                // value.
                String url = String.valueOf(m.get("url"));
                String name = String.valueOf(m.get("name"));
                // try-with-resources closes each stream; an IOException on any file stops the loop
                // and is thrown as a business exception, so the send fails.
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                    byte[] bytes = IOUtils.toByteArray(in);
                    files.add(bytes);
                    fileNames.add(name);
                }
            }
            return attachment;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
