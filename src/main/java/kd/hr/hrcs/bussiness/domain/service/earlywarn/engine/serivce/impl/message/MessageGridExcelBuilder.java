/*
 * Exports early-warning messages into a streamed Excel workbook, one sheet per push channel, with
 * columns for receiver, channel, title, main text, an optional table block and end text. export
 * walks the context's messages, picks or creates the channel's sheet, and writes header rows the
 * first time a sheet is seen. It then writes the message rows and records in channelRowIndexMap
 * where the next row of each sheet goes. rowIndex, colIndex and cellIndex are shared fields that
 * carry positions between the helpers, so for one message the header, body and table steps must
 * run in that order. The finished workbook is read through getWb.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @desc 消息格式为excel表格实现
 */
@ExcludeFromJacocoGeneratedReport
public class MessageGridExcelBuilder {

    private static final Log LOGGER = LogFactory.getLog(MessageGridExcelBuilder.class);

    /**
     * Row limit per sheet. getRow throws once a row index reaches it, and export uses it to spread
     * a channel's count across numbered sheets.
     */
    private static final int MAX_ROW_INDEX = 1000000;

    private final String receiverHeadName =
        ResManager.loadKDString("接收人", "MessageGridExcelBuilder_0", "hrmp-hrcs-warn-business", new Object[0]);

    private final String channelHeadName =
        ResManager.loadKDString("推送渠道", "MessageGridExcelBuilder_1", "hrmp-hrcs-warn-business", new Object[0]);

    private final String titleHeadName =
        ResManager.loadKDString("消息标题", "MessageGridExcelBuilder_2", "hrmp-hrcs-warn-business", new Object[0]);

    private final String mainHeadName =
        ResManager.loadKDString("消息正文", "MessageGridExcelBuilder_3", "hrmp-hrcs-warn-business", new Object[0]);

    private final String endHeadName =
        ResManager.loadKDString("消息结束语", "MessageGridExcelBuilder_4", "hrmp-hrcs-warn-business", new Object[0]);

    private final String excelHeadName =
        ResManager.loadKDString("正文表格", "MessageGridExcelBuilder_5", "hrmp-hrcs-warn-business", new Object[0]);

    // 存放渠道行数的map
    private final Map<String, Integer> channelRowIndexMap = Maps.newHashMapWithExpectedSize(16);// 对应sheet的哪一行
    /**
     * Keyed by channel name, unlike channelRowIndexMap, which is keyed by sheet name; export adds
     * the rows each message wrote to this count.
     */
    private final Map<String, Integer> channelRowCountMap = Maps.newHashMapWithExpectedSize(16);// 此渠道下包含多少行数据

    private SXSSFWorkbook wb; // excel工作簿
    private XSSFCellStyle style; // 样式
    private int loopTimes; // 循环次数
    private int size; // 每次循环数量

    /**
     * Header column cursor; after createTableHeadColumn it points just past the table titles,
     * where the end-text header goes.
     */
    private int colIndex; // 当前列
    /**
     * Body column cursor; createBodyColumn leaves it at 4, the first table column, and
     * setTableRowData starts each table row there.
     */
    private int cellIndex; // 当前单元格
    /**
     * Next row to write in the current sheet; it is saved per sheet in channelRowIndexMap and
     * restored before writing.
     */
    private int rowIndex; // 当前行

    public MessageGridExcelBuilder() {
        super();
        // A window of -1 turns off automatic flushing, so rows stay in memory until export calls
        // flushRows after each message. Compressed temp files shrink the flushed data on disk.
        wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);
    }

    /**
     * 重置行号并创建sheet
     * 
     * @param sheetName sheet名称
     */
    public void initIndex(String sheetName) {
        // Resets the row cursor because every new sheet starts writing at row 0.
        rowIndex = 0;
        wb.createSheet(sheetName);
    }

    /**
     * 按渠道分sheet导出消息，列为 接收人，推送渠道，消息标题，消息正文，正文表格，消息结束语
     *
     */
    public String export(EarlyWarnContext context) throws IOException {
        List<HRMessageInfo> hrMessageInfoList = context.getHrMessageInfoList();
        LOGGER.info("MessageGridExcelBuilder_start_export_msg_size_{}", hrMessageInfoList.size());
        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            String channelName;
            // MC is matched case-insensitively by its constant; other channel codes are resolved
            // through MessageChannels.getChannelValueOf.
            if (MessageSender.MESSAGE_CHANNELS_MC.equalsIgnoreCase(hrMessageInfo.getChannel())) {
                channelName = MessageChannels.MC.getName();
            } else {
                channelName = MessageChannels.getChannelValueOf(hrMessageInfo.getChannel()).getName();
            }

            // 此渠道下包含多少行数据
            Integer channelRowCount = channelRowCountMap.get(channelName);
            channelRowCount = channelRowCount != null ? channelRowCount : 0;

            String channelSheetName;
            // Once a channel's count passes MAX_ROW_INDEX, writing moves to a sheet named with the
            // quotient appended; a count of 2,500,000 gives the channel name followed by 2.
            if (channelRowCount > MAX_ROW_INDEX) {// 先判断当前sheet是否已经超过MAX_ROW_INDEX行，需要新建
                channelSheetName = channelName + channelRowCount / MAX_ROW_INDEX;
            } else { // 如果没有，则直接取当前sheet
                channelSheetName = channelName;
            }
            SXSSFSheet sheet = wb.getSheet(channelSheetName);

            // 如果查不到对应渠道的sheet表，则新建
            if (null == sheet) {
                // initIndex creates the sheet and zeroes rowIndex. For an existing sheet the saved
                // index is restored instead, so writing continues below the earlier rows.
                initIndex(channelSheetName);
                sheet = wb.getSheet(channelSheetName);
            } else {
                // 取对应行数
                Integer channelRowIndex = channelRowIndexMap.get(channelSheetName);
                rowIndex = channelRowIndex != null ? channelRowIndex : 0;
            }

            int startRowIndex = rowIndex;
            // 如果sheet是新导出的，则需要创建头部行
            if (channelRowIndexMap.get(channelSheetName) == null) {
                createHeadColumn(sheet, hrMessageInfo);
            }
            // With isFirst false, only the table rows are written, without the fixed columns.
            createBodyColumn(sheet, hrMessageInfo, context.isFirst());

            channelRowIndexMap.put(channelSheetName, rowIndex);
            // Example: a first message with no table writes the header row and one body row,
            // leaving rowIndex 2 and the count 0 + 2 = 2. A second such message leaves rowIndex 3
            // and the count 2 + 1 = 3.
            channelRowCountMap.put(channelName, channelRowCount + rowIndex - startRowIndex);

            // 将已写入的行刷出内存
            sheet.flushRows();
        }
        LOGGER.info("MessageGridExcelBuilder_end_export_msg_size_{}", hrMessageInfoList.size());
        // Always returns null; the result is the workbook held in wb.
        return null;
    }

    /**
     * Writes fixed titles in columns 0 to 3. When the message has a table, it adds a table title
     * in column 4 and puts the table's own column titles on a second row. The end-text title goes
     * after the table columns.
     */
    private void createHeadColumn(SXSSFSheet sheet, HRMessageInfo hrMessageInfo) {
        if (null == hrMessageInfo) {
            return;
        }
        // 1.列头行 先标题
        SXSSFRow row = getRow(sheet, rowIndex++);
        colIndex = 0;
        // 接收人
        SXSSFCell cell = row.createCell(colIndex);
        cell.setCellValue(new XSSFRichTextString(receiverHeadName));
        cell.setCellType(CellType.STRING);
        cell.setCellStyle(getHeadColumnStyle(wb));
        sheet.setColumnWidth(colIndex, 6000);

        // 消息渠道
        colIndex++;
        cell = row.createCell(colIndex);
        cell.setCellValue(new XSSFRichTextString(channelHeadName));
        cell.setCellType(CellType.STRING);
        cell.setCellStyle(getHeadColumnStyle(wb));
        sheet.setColumnWidth(colIndex, 6000);

        // 消息标题
        colIndex++;
        cell = row.createCell(colIndex);
        cell.setCellValue(new XSSFRichTextString(titleHeadName));
        cell.setCellType(CellType.STRING);
        cell.setCellStyle(getHeadColumnStyle(wb));
        sheet.setColumnWidth(colIndex, 6000);

        // 消息正文
        colIndex++;
        cell = row.createCell(colIndex);
        cell.setCellValue(new XSSFRichTextString(mainHeadName));
        cell.setCellType(CellType.STRING);
        cell.setCellStyle(getHeadColumnStyle(wb));
        sheet.setColumnWidth(colIndex, 6000);

        // 正文表格
        colIndex++;
        // The table title stays in column 4 while createTableHeadColumn moves colIndex past the
        // table columns. With three table columns the end-text title lands in column 7; without a
        // table it lands in column 4.
        if (CollectionUtils.isNotEmpty(hrMessageInfo.getMsgTableLists())) {
            cell = row.createCell(colIndex);
            cell.setCellValue(new XSSFRichTextString(excelHeadName));
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(getHeadColumnStyle(wb));

            List<MessageTableConfigBo> messageTableConfigBoList = hrMessageInfo.getMsgTableLists().get(0);
            // 添加动态头部
            createTableHeadColumn(sheet, messageTableConfigBoList);
        }

        // 消息结束语
        cell = row.createCell(colIndex);
        cell.setCellValue(new XSSFRichTextString(endHeadName));
        cell.setCellType(CellType.STRING);
        cell.setCellStyle(getHeadColumnStyle(wb));
        sheet.setColumnWidth(colIndex, 6000);

        // 合并单元格
        if (CollectionUtils.isNotEmpty(hrMessageInfo.getMsgTableLists())) {
            // The merges use absolute rows 0 and 1 because the header always starts a fresh sheet;
            // the four fixed columns span both header rows.
            CellRangeAddress rang1 = new CellRangeAddress(0, 1, 0, 0);
            CellRangeAddress rang2 = new CellRangeAddress(0, 1, 1, 1);
            CellRangeAddress rang3 = new CellRangeAddress(0, 1, 2, 2);
            CellRangeAddress rang4 = new CellRangeAddress(0, 1, 3, 3);
            sheet.addMergedRegion(rang1);
            sheet.addMergedRegion(rang2);
            sheet.addMergedRegion(rang3);
            sheet.addMergedRegion(rang4);

            int tableSize = hrMessageInfo.getMsgTableLists().get(0).size();
            // With n table columns, the table title spans columns 4 to 3 + n on the first row only
            // (4 to 6 for n = 3), and the end-text column 4 + n spans both rows. A single table
            // column needs no horizontal merge.
            if (tableSize > 1) {
                CellRangeAddress rang5 = new CellRangeAddress(0, 0, 4, 3 + tableSize);
                CellRangeAddress rang6 = new CellRangeAddress(0, 1, 4 + tableSize, 4 + tableSize);
                sheet.addMergedRegion(rang5);
                sheet.addMergedRegion(rang6);
            } else {
                CellRangeAddress rang6 = new CellRangeAddress(0, 1, 4 + tableSize, 4 + tableSize);
                sheet.addMergedRegion(rang6);
            }

        }
    }

    /**
     * Creates one header style on first use and reuses it for every header cell, so the workbook
     * does not gain a new style per cell. The style has thin borders, a solid grey fill, vertical
     * centring and a font name loaded from resources.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        if (style == null) {
            style = (XSSFCellStyle)wb.createCellStyle();
            setCommonStyle(style);
            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setAlignment(HorizontalAlignment.GENERAL);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setHidden(false);
            XSSFFont font = (XSSFFont)wb.createFont();
            font.setFontName(ResManager.loadKDString("宋体", "MessageGridExcelBuilder_6", "hrmp-hrcs-warn-business", new Object[0]));
            // 将字体属性放入样式
            style.setFont(font);
        }
        return style;
    }

    /**
     * Writes the table's column titles on the second header row, starting at the current colIndex
     * and advancing it by one per title.
     */
    private void createTableHeadColumn(SXSSFSheet sheet, List<MessageTableConfigBo> messageTableConfigBoList) {
        if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
            return;
        }
        SXSSFRow row = getRow(sheet, rowIndex++);
        for (MessageTableConfigBo col : messageTableConfigBoList) {
            SXSSFCell cell = row.createCell(colIndex);
            cell.setCellValue(new XSSFRichTextString(col.getLineTitle()));
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(getHeadColumnStyle(wb));
            sheet.setColumnWidth(colIndex, 6000);
            colIndex++;
        }
    }

    /**
     * Returns the next row index after this message's rows are written.
     */
    protected int createBodyColumn(SXSSFSheet sheet, HRMessageInfo hrMessageInfo, boolean isFirst) {
        if (null == hrMessageInfo) {
            return rowIndex;
        }
        // 接收人
        if (isFirst) {
            // Fixed values go in row rowIndex, columns 0 to 3, and cellIndex ends at 4.
            SXSSFRow row = getRow(sheet, rowIndex);
            cellIndex = 0;
            SXSSFCell cell = row.createCell(cellIndex);
            cell.setCellValue(hrMessageInfo.getRecName());
            cell.setCellType(CellType.STRING);
            cellIndex++; // 用来确定正文单元格的位置
            // 推送渠道
            cell = row.createCell(cellIndex);
            String channelName;
            if (MessageSender.MESSAGE_CHANNELS_MC.equalsIgnoreCase(hrMessageInfo.getChannel())) {
                channelName = MessageChannels.MC.getName();
            } else {
                channelName = MessageChannels.getChannelValueOf(hrMessageInfo.getChannel()).getName();
            }
            cell.setCellValue(channelName);
            cell.setCellType(CellType.STRING);
            // 标题
            cellIndex++;
            cell = row.createCell(cellIndex);
            cell.setCellValue(hrMessageInfo.getTitle());
            cell.setCellType(CellType.STRING);
            // 正文
            cellIndex++;
            cell = row.createCell(cellIndex);
            cell.setCellValue(hrMessageInfo.getMsgMain());
            cell.setCellType(CellType.STRING);

            // 表格先空着，稍后处理
            cellIndex++;
            // With a table, the end text goes after the table columns and rowIndex is not
            // advanced, so the first table row shares this row. Without a table, the end text sits
            // in column 4 and the row is finished here.
            if (CollectionUtils.isNotEmpty(hrMessageInfo.getMsgTableLists())) {
                cell = row.createCell(cellIndex + hrMessageInfo.getMsgTableLists().get(0).size());
            } else {
                cell = row.createCell(cellIndex);
                rowIndex++;
            }

            // 结束语
            cell.setCellValue(hrMessageInfo.getMsgEnd());
            cell.setCellType(CellType.STRING);
        }

        // 表格数组填充
        if (CollectionUtils.isNotEmpty(hrMessageInfo.getMsgTableLists())) {
            setTableRowData(sheet, hrMessageInfo.getMsgTableLists());
        }

        return rowIndex;
    }

    /**
     * Each table row goes on its own sheet row, from column cellIndex onward. Because getRow
     * returns an existing row, the first table row fills in beside the fixed values already
     * written there.
     */
    protected void setTableRowData(SXSSFSheet sheet, List<List<MessageTableConfigBo>> msgTableLists) {
        // 逐行添加
        for (List<MessageTableConfigBo> rowData : msgTableLists) {
            SXSSFRow row = getRow(sheet, rowIndex);
            int colStart = cellIndex;
            for (MessageTableConfigBo col : rowData) {
                SXSSFCell cell = row.createCell(colStart);
                cell.setCellValue(col.getFieldValue());
                cell.setCellType(CellType.STRING);
                colStart++;
            }
            rowIndex++;
        }
    }

    private static void setCommonStyle(CellStyle cellStyle) {
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    private SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // An existing row is returned as is, so cells already written in it are kept and extended.
        if (r < MAX_ROW_INDEX) {
            SXSSFRow row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            return row;
        } else {
            // Stops the export with a business exception whose message gives the row limit.
            throw new KDBizException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                        "MessageGridExcelBuilder_7", "hrmp-hrcs-warn-business", new Object[0]),
                    MAX_ROW_INDEX));
        }
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public void setWb(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public int getLoopTimes() {
        return loopTimes;
    }

    public void setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
