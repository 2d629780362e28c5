/*
 * Purges message-persistence records older than a configurable number of months, batch by batch.
 * Each pass reads up to 1000 ids of main records created before the cutoff, oldest first. It
 * deletes them together with their row-data children in a new transaction. The loop stops at the
 * first empty read, and an exception rolls back only the current batch and ends the task.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

import org.joda.time.DateTime;

/**
 * 删除 msgPersist 行数据
 */
public class MsgPersistDataCleanTask extends AbstractTask implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MsgPersistDataCleanTask.class);

    private static final String PARAM_DELETE_MONTH = "deleteMonth";
    private static final int DEFAULT_VALUE_OF_DELETE_MONTH = 6;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("MsgPersistDataCleanTask_start_param_{}", map);
        String inputDeleteMonth = String.valueOf(map.get(PARAM_DELETE_MONTH));
        // The deleteMonth parameter overrides the default of 6. A value that fails to parse is
        // logged and the default is kept.
        int deleteMonth = DEFAULT_VALUE_OF_DELETE_MONTH;
        if (HRStringUtils.isNotEmpty(inputDeleteMonth)) {
            try {
                deleteMonth = Integer.parseInt(inputDeleteMonth);
            } catch (Exception e) {
                LOGGER.error("MsgPersistDataCleanTask_input_param_parse_error_", e);
            }
        }
        while (true) {
            //每次最多查出 1000 条主表数据删除，子表按主表 id 删除
            //循环执行到某次查不出数据为止
            try (DataSet idDs = MSG_PERSIST_HELPER.queryDataSet("MsgPersistDataCleanTask_msg_query", "id", new QFilter[]{new QFilter("createtime", "<", new DateTime().withTimeAtStartOfDay().minusMonths(deleteMonth).toDate())}, "createtime").range(0, 1000)) {
                List<Long> ids = Lists.newArrayListWithExpectedSize(1000);
                for (Row row : idDs) {
                    ids.add(row.getLong("id"));
                }
                if (ids.isEmpty()) {
                    LOGGER.info("MsgPersistDataCleanTask_clean_data_empty");
                    break;
                }
                // requiresNew gives each batch its own transaction, so batches committed before a
                // failure stay deleted.
                TXHandle required = TX.requiresNew();
                try {
                    LOGGER.info("MsgPersistDataCleanTask_clean_data_size_{}", ids.size());
                    MSG_PERSIST_HELPER.delete(ids.toArray());
                    // Child rows are matched by this batch's parent ids, inside the same
                    // transaction as the parent delete.
                    MSG_ROW_DATA_HELPER.deleteByFilter(new QFilter[]{new QFilter("msgpersist", "in", ids)});
                } catch (Exception exception) {
                    LOGGER.error("MsgPersistDataCleanTask_error_", exception);
                    required.markRollback();
                    throw exception;
                } finally {
                    required.close();
                }
            }
        }
        LOGGER.info("MsgPersistDataCleanTask_end");
    }
}
