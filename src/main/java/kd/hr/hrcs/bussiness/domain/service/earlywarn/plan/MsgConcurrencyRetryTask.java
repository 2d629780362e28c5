/*
 * Re-runs early-warning plans whose executions were throttled today. It only proceeds when the
 * LIMITS_WARN_SCHEME_EXECUTE scene is registered, enabled and of limit type 0. It then reads up to
 * 5000 of today's logs with limit status '0' and loads the enabled plans they point to. Each plan
 * runs synchronously through a new EarlyWarningTask as a Manual operation. Finally those logs'
 * limit status is set to '1' so the next pass skips them, except the logs of a plan whose rerun threw.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * 预警计划超并发被限流后的重试任务
 * 查询当天被限流的预警计划日志
 */
public class MsgConcurrencyRetryTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(MsgConcurrencyRetryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("MsgConcurrencyRetryTask_start-------------------------------");
        ConcurrentScene originalScene = ConcurrentSceneManager.scenes.get("LIMITS_WARN_SCHEME_EXECUTE");
        // Any other state of the scene ends the task without touching the database.
        if(originalScene == null || originalScene.getLimitType() != 0 || !originalScene.isLimitEnable()){
            LOGGER.info("LIMITS_HRWARN_SCHEME_EXECUTE_LimitNotEnable");
            return;
        }
        // Midnight of the current day, so only logs started today are candidates. The oldest are
        // taken first, at most 5000 per pass.
        Date curDate = new DateTime().withTimeAtStartOfDay().toDate();
        //fid,fwarnschemeid
        String selectSql = "select top 5000  fid,fwarnschemeid from t_hrcs_earlywarn_log where fstarttime >= ? and flimitstatus='0' order by fstarttime asc";
        List<Pair<String, String>> ids = HRDBUtil.query(DBRoute.of("hmp"), selectSql, new Object[]{curDate}, rs ->{
            List<Pair<String, String>> tmp = Lists.newArrayListWithExpectedSize(5000);
            while(rs.next()){
                tmp.add(Pair.of(rs.getString("fid"),rs.getString("fwarnschemeid")));
            }
            return tmp;
        });
        if(ids.isEmpty()){
            LOGGER.info("MsgConcurrencyRetryTask_data_empty");
            LOGGER.info("MsgConcurrencyRetryTask_end-------------------------------");
            return;
        }
        //查询方案
        //fid,fwarnsceneid,fwarnbizobj
        String schemeIds = ids.stream().map(e -> e.getRight()).collect(Collectors.joining(", "));
        // Disabled plans are dropped here, yet their logs are still marked below.
        String schemeSql = "select fid,fwarnsceneid,fwarnbizobj from t_hrcs_warnplan where fid in ("+schemeIds+") and fenable='1' ";
        List<Map<String, Object>> schemes = HRDBUtil.query(DBRoute.of("hmp"), schemeSql, null, rs -> {
            List<Map<String, Object>> tmp = Lists.newArrayListWithExpectedSize(ids.size());
            while (rs.next()){
                Map<String, Object> schemeMap = Maps.newHashMapWithExpectedSize(3);
                schemeMap.put("warnSchemeId",rs.getLong("fid"));
                schemeMap.put("warnSceneId",rs.getObject("fwarnsceneid"));
                schemeMap.put("warnBizObjId",rs.getObject("fwarnbizobj"));
                tmp.add(schemeMap);
            }
            return tmp;
        });
        // Schemes whose rerun threw; their logs stay throttled, so the next pass retries them.
        List<String> failedSchemeIds = Lists.newArrayList();
        for (Map<String, Object> schemeMap : schemes) {
            try {
                EarlyWarningTask task = new EarlyWarningTask();
                // The enum object itself is stored; EarlyWarningTask resolves it through its
                // string form.
                schemeMap.put("operationType", WarnScheduleOperationType.Manual);
                task.execute(requestContext,schemeMap);
            } catch (Exception e) {
                failedSchemeIds.add(String.valueOf(schemeMap.get("warnSchemeId")));
                LOGGER.error("MsgConcurrencyRetryTask_error,warnSchemeId;{}", schemeMap.get("warnSchemeId"), e);
            }
        }

        //修改预警计划日志限流状态
        String logIds = ids.stream().filter(e -> !failedSchemeIds.contains(e.getRight())).map(e -> e.getLeft()).collect(Collectors.joining(", "));
        // Marks every log read above, whether or not its plan was rerun or succeeded, except the
        // logs of a plan whose rerun threw. The flimitstatus='0' condition leaves untouched any
        // log whose status changed in the meantime.
        if (!logIds.isEmpty()) {
            String updateSql = "update t_hrcs_earlywarn_log  set flimitstatus='1' where fid in ("+logIds+") and flimitstatus='0' ";
            HRDBUtil.update(DBRoute.of("hmp"), updateSql, null);
        }
        LOGGER.info("MsgConcurrencyRetryTask_end-------------------------------");
    }
}
