/*
 * Builds the HTML content of every non-SMS message in a list: the main part with newlines turned
 * into <br>, then an optional table, then the ending. A running size counter is reset from each
 * message's main part and grows with the ending and the table header; once it passes 520000, the
 * parts not yet added are dropped. The table takes its column titles from the first table row and
 * prints every row's field values, HTML-escaped, as body rows, cutting long tables off with an
 * ellipsis row. The counters are instance fields shared by buildContent and buildTableHtml, so the
 * object carries state between these calls.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMergeMsgContentBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;

import org.apache.commons.lang3.StringEscapeUtils;

public class MergeMsgHtmlContentBuilder implements IMergeMsgContentBuilder {

    /**
     * Running size of the current message's content as returned by getByteLength, checked against
     * the 520000 limit.
     */
    private int contentLength = 0;
    /**
     * Largest table width seen so far: longest column title length times column count times 10.
     */
    private int tableWidth = 0;
    @Override
    public void buildContent(List<HRMessageInfo> hrMessageInfoList){
        //组合出真正的消息内容
        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            //非短信消息需要生成内容，短信直接使用消息主体
            if (StringUtils.equalsIgnoreCase(MessageSender.MESSAGE_CHANNELS_SMS, hrMessageInfo.getChannel())) {
                continue;
            }
            List<List<MessageTableConfigBo>> messageTableConfigBoList = hrMessageInfo.getMsgTableLists();
            StringBuilder sbContent = new StringBuilder();
            sbContent.append("<br><br>");
            String main = Objects.toString(hrMessageInfo.getMsgMain(), "");
            if(StringUtils.isNotEmpty(main)){
                main = main.replaceAll("\n", "<br>");
            }
            sbContent.append(main);
            sbContent.append("<br>");
            // Assigning rather than adding restarts the counter for each message.
            contentLength = getByteLength(sbContent.toString());
            if(this.contentLength > 520000){
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }
            String msgEnd = Objects.toString(hrMessageInfo.getMsgEnd(), "");
            if(StringUtils.isNotEmpty(msgEnd)){
                msgEnd = msgEnd.replaceAll("\n", "<br>");
            }
            // The ending is counted before the table, so it is kept even when the table has to be
            // dropped.
            contentLength += getByteLength(msgEnd);
            // Over the limit, the ending follows the main part directly and no table is built.
            if(this.contentLength > 520000){
                sbContent.append(msgEnd);
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }
            String tableContent;
            if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
                tableContent = "";
            }else {
                // buildTableHtml can return an empty string when the header pushes past the limit,
                // leaving only the main part and the ending.
                tableContent = this.buildTableHtml(messageTableConfigBoList);
            }
            sbContent.append(tableContent);
            sbContent.append("<br>");
            sbContent.append(msgEnd);

            hrMessageInfo.setContent(sbContent.toString());
        }
    }

    //构建表格html
    public String buildTableHtml(List<List<MessageTableConfigBo>> msgTableLists){
        if(CollectionUtils.isEmpty(msgTableLists)){
            return "";
        }
        StringBuilder tableHtml = new StringBuilder();
        //获取表头部分
        String tableHeadHtml = this.getTableHeadHtml(msgTableLists);
        // Only the header's length is added to the counter; body rows are appended without a size
        // check.
        this.contentLength += getByteLength(tableHeadHtml);
        if(this.contentLength > 520000){
            return "";
        }
        tableHtml.append("<table style=\"width: 100%;").append("border-collapse: collapse; border: 1px solid #cccccc;  padding: 8px;text-align: left;\" align=\"center\">");
        //表头
        tableHtml.append(tableHeadHtml);
        //获取表体部分
        String tableBodyHtml = this.getTableBodyHtml(msgTableLists);
        tableHtml.append(tableBodyHtml);
        tableHtml.append("</table>");
        return tableHtml.toString();
    }

    private String getTableHeadHtml(List<List<MessageTableConfigBo>> msgTableLists){
        if(CollectionUtils.isEmpty(msgTableLists)){
            return "";
        }
        StringBuilder tableHeadHtml = new StringBuilder();
        //获取表头数据
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if(CollectionUtils.isEmpty(messageTableConfigBos)){
            return "";
        }

        tableHeadHtml.append("<thead style=\"").append("background-color: #f2f2f2;").append("border: 1px solid #cccccc;  padding: 8px;\">");
        tableHeadHtml.append("<tr>");
        int maxColWidth = 0;
        for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
            tableHeadHtml.append("<th style=\"").append("border: 1px solid #cccccc;\">");
            String columnTitle = messageTableConfigBo.getLineTitle();
            tableHeadHtml.append(StringUtils.isBlank(columnTitle) ? "" : columnTitle);
            tableHeadHtml.append("</th>");

            maxColWidth = Math.max(maxColWidth, getByteLength(columnTitle));
        }
        tableHeadHtml.append("</tr></thead>");
		//更新表格总宽度
		int tWidth = maxColWidth*messageTableConfigBos.size()*10;
		this.tableWidth = Math.max(this.tableWidth, tWidth);
        return tableHeadHtml.toString();
    }

    private String getTableBodyHtml(List<List<MessageTableConfigBo>> msgTableLists){
        if(CollectionUtils.isEmpty(msgTableLists)){
            return "";
        }
        StringBuilder tableBodyHtml = new StringBuilder();
        tableBodyHtml.append("<tbody>");
        StringBuilder bodyRow = new StringBuilder();
        for(int i=0; i<msgTableLists.size();i++){
            List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(i);
            bodyRow.append("<tr>");
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
                String fieldValue = messageTableConfigBo.getFieldValue();
                // Null values print as empty cells, and every value is HTML-escaped before it is
                // inserted.
                if(fieldValue == null){
                    fieldValue = "";
                }
                bodyRow.append("<td style=\"").append("border: 1px solid #cccccc;\">");
                bodyRow.append(StringEscapeUtils.escapeHtml4(fieldValue));
                bodyRow.append("</td>");
            }
            bodyRow.append("</tr>");
            //超过行数上限时以省略行结束
            if(i>20 && i < msgTableLists.size()-1){
                bodyRow.append("<tr>");
                for(int j=0; j<messageTableConfigBos.size(); j++){
                    bodyRow.append("<td style=\"").append("border: 1px solid #cccccc;\">");
                    bodyRow.append("......");
                    bodyRow.append("</td>");
                }
                bodyRow.append("</tr>");
                break;
            }
        }
        tableBodyHtml.append(bodyRow);
        tableBodyHtml.append("</tbody>");
        return tableBodyHtml.toString();
    }
}
