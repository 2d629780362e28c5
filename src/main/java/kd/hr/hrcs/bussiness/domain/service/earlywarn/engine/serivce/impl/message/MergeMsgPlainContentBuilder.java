/*
 * Builds plain-text content for SMS messages and renders message tables as plain text. It keeps a
 * running length in the instance field contentLength, measured with getByteLength and checked
 * against a limit of 520000. buildContent sets contentLength from each SMS message's main text and
 * end text. buildTable then adds its head's length to whatever total is left, so the order of
 * calls on one instance decides which limit check fires. A message that crosses the limit gets its
 * text through setContent instead of setPlainTextContent, and processing goes on with the next message.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMergeMsgContentBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;

/**
 * @desc 合并消息 消息纯文本内容生成器
 */
@ExcludeFromJacocoGeneratedReport
public class MergeMsgPlainContentBuilder implements IMergeMsgContentBuilder {
    /**
     * 已拼装内容的长度，上限为520000
     */
    private int contentLength = 0;

    /**
     * 为短信渠道的消息拼装纯文本内容，超出长度上限时写入普通内容并处理下一条
     *
     * @param hrMessageInfoList 消息列表
     */
    @Override
    public void buildContent(List<HRMessageInfo> hrMessageInfoList) {
        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            // 第一步校验通道
            if (!StringUtils.equalsIgnoreCase(MessageSender.MESSAGE_CHANNELS_SMS, hrMessageInfo.getChannel())) {
                continue;
            }
            // 第二步 拼装
            StringBuilder sbContent = new StringBuilder();
            sbContent.append("  ").append(Objects.toString(hrMessageInfo.getMsgMain(), "")).append("  ");
            // Assigned, not added: each SMS message starts a fresh count from its padded main
            // text.
            contentLength = getByteLength(sbContent.toString());
            if (contentLength > 520000) {
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }

            String msgEnd = Objects.toString(hrMessageInfo.getMsgEnd(), "");
            contentLength += getByteLength(msgEnd);
            if (contentLength > 520000) {
                sbContent.append(msgEnd);
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }
            sbContent.append(msgEnd);
            // Only a message that stays within the limit through both of its parts receives
            // plain-text content.
            hrMessageInfo.setPlainTextContent(sbContent.toString());
        }
    }

    /**
     *
     * 拼装纯文本表格：表头之后紧接表格数据
     *
     * @param msgTableLists  消息表格列表
     * @return 纯文本表格，表格为空时返回null，超出长度上限时返回空串
     */
    public String buildTable(List<List<MessageTableConfigBo>> msgTableLists) {
        // Null or empty input gives null, while an over-limit head gives an empty string, so
        // callers can tell the two cases apart.
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return null;
        }
        StringBuilder tablePlainText = new StringBuilder();

        // 构造表头
        String tableHead = getTableHead(msgTableLists);

        // Only the head counts toward the limit; the body is appended without adding to
        // contentLength.
        contentLength += getByteLength(tableHead);
        if (contentLength > 520000) {
            return "";
        }
        // 拼装单元格数据
        tablePlainText.append(tableHead);
        String tableBody = getTableBody(msgTableLists);
        tablePlainText.append(tableBody);

        return tablePlainText.toString();
    }

    /**
     * 构造纯文本表格表头
     * 例如：表头1 表头2 表头3
     *
     * @param msgTableLists 消息表格列表
     * @return 表头文本
     */
    private String getTableHead(List<List<MessageTableConfigBo>> msgTableLists) {
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return "";
        }
        StringBuilder tableHead = new StringBuilder();
        // 构造表头
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if (CollectionUtils.isEmpty(messageTableConfigBos)) {
            return "";
        }
        // The head comes from the first row's titles; each title is wrapped in single spaces, and
        // a blank title leaves just the two spaces.
        for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
            tableHead.append(" ");
            String columnTitle = messageTableConfigBo.getLineTitle();
            tableHead.append(StringUtils.isBlank(columnTitle) ? "" : columnTitle);
            tableHead.append(" ");
        }
        return tableHead.toString();
    }

    /**
     *
     * 表格数据：
     * 数据1 数据2 数据3 数据4 数据5 数据6
     * 超过22行时省略其余行
     *
     * @param msgTableLists 信息表格列表
     * @return 表格数据文本
     */
    private String getTableBody(List<List<MessageTableConfigBo>> msgTableLists) {
        // 拼装单元格数据
        StringBuilder tableBody = new StringBuilder();
        // One builder collects all rows, so rows run together separated only by spaces, with each
        // row led by an extra space.
        StringBuilder bodyRow = new StringBuilder();
        for (int rowNum = 0; rowNum < msgTableLists.size(); rowNum++) {
            List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(rowNum);
            bodyRow.append(" ");
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
                String fieldValue = messageTableConfigBo.getFieldValue();
                bodyRow.append(" ").append(fieldValue == null ? "" : fieldValue).append(" ");
            }

            // Stops after row index 21 when more rows remain. With 22 rows all are written. With
            // 23 rows, rowNum 21 is below 22, so the last row is dropped and "......" follows row
            // 21. With 30 rows, rows 22 to 29 are dropped.
            if (rowNum > 20 && rowNum < msgTableLists.size() - 1) {
               bodyRow.append("......");
                break;
            }
        }
        tableBody.append(bodyRow);
        return tableBody.toString();
    }
}
