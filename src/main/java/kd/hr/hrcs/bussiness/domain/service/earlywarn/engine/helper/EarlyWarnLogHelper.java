/*
 * Saves and updates the records of early-warn runs: one header row in hrcs_earlywarn_log and
 * numbered detail rows under it. createLog must run first. It saves a Running header whose start
 * and end times are equal and returns the generated id. Detail rows then refer to that id and take
 * sequence numbers from a distributed counter. endLog finally reloads the header to set the final
 * status and end time. Lookups go through findById, which turns any load failure into null.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.helper;

import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnDetailLog;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnLog;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

public class EarlyWarnLogHelper {

    private static final String WARN_MONITOR_LOG = "hrcs_earlywarn_log";

    /**
     * Shared across nodes and used only for the per-log sequence counters of detail rows.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WARN_MONITOR_LOG, new DistributeCacheHAPolicy(true, true));

    /**
     * 创建日志记录
     * @param warnSchemeId 预警方案id
     * @param warnSceneId 预警场景id
     * @param execType 执行类型 {@link kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType}
     * @return 预警日志id
     */
    public static long createLog(String warnSchemeId, Long warnSceneId, WarnScheduleOperationType execType) {
        Long currentUserId = RequestContext.get().getCurrUserId();
        Date now = KDDateUtils.now();
        long id = DBServiceHelper.genGlobalLongId();
        EarlyWarnLog log = new EarlyWarnLog();
        log.setId(id)
                .setWarnSchemeId(warnSchemeId)
                .setWarnSceneId(warnSceneId)
                .setStartTime(now)
                .setEndTime(now)
                .setExecStatus(WarnScheduleStatus.Running.toString())
                .setExecType(execType.toString())
                .setUserId(currentUserId);
        IDataEntityType type = OrmUtils.getDataEntityType(EarlyWarnLog.class);
        BusinessDataWriter.save(type, new EarlyWarnLog[]{log});
        return id;
    }

    @ExcludeFromJacocoGeneratedReport
    public static boolean existLog(long id){
        // findById returns null both for a missing row and for a load error, so a failed lookup
        // also gives false.
        return findById(id, "id") != null;
    }

    public static DynamicObject findById(long id, String fields){
        try {
            return StringUtils.isNotBlank(fields) ?
                    BusinessDataServiceHelper.loadSingle(id, WARN_MONITOR_LOG, fields):
                    BusinessDataServiceHelper.loadSingle(id, WARN_MONITOR_LOG);
        } catch (Exception e) {
            return null;
        }
    }

    public static EarlyWarnDetailLog createBlankDetailLog(long earlyWarnLogId, String execStep, String result) {
        long id = DBServiceHelper.genGlobalLongId();
        // The key joins the account id and the header log id, so each header log has its own
        // counter; logs 100 and 101 are numbered separately.
        String cacheKey = CacheKeyUtil.getAcctId() + "_hrcs_EarlyWarnDetailLog:" + earlyWarnLogId;
        // Increments the counter atomically, with a lifetime argument of 60*60*8 = 28800; if the
        // call returns null, the sequence falls back to 1.
        Long seq = cache.inc(cacheKey, 60 * 60 * 8);

        int seqValue = seq == null ? 1 : seq.intValue();
        EarlyWarnDetailLog log = new EarlyWarnDetailLog();
        // The detail's id is the header log id, and its entry id is the new global id. Results
        // longer than 720 characters are cut to their first 710, so 800 characters become 710,
        // while exactly 720 are kept whole.
        log.setId(earlyWarnLogId)
                .setEntryId(id)
                .setSeq(seqValue)
                .setExecStep(execStep)
                .setEnStartTime(KDDateUtils.now())
                .setResult(StringUtils.isNotBlank(result) && result.length() > 720 ? result.substring(0, 710) : result);
        return log;
    }

    public static void saveDetailLog(long earlyWarnLogId, String execStep, String result) {
        EarlyWarnDetailLog log = createBlankDetailLog(earlyWarnLogId, execStep, result);
        IDataEntityType type = OrmUtils.getDataEntityType(EarlyWarnDetailLog.class);
        BusinessDataWriter.save(type, new EarlyWarnDetailLog[]{log});
    }

    public static void endLog(long id, final WarnScheduleStatus status,String concurrentID,String limitStatus) {
        // Loads only id and the fields it writes; if the header is missing or cannot be loaded,
        // the method returns without error.
        DynamicObject obj = findById(id, "id,execstatus,endtime,concurrentid,limitstatus");
        if (null == obj) {
            return;
        }
        obj.set("execstatus", status.getStatus());
        obj.set("endtime", KDDateUtils.now());
        // A blank concurrent id or limit status keeps the stored value instead of clearing it.
        if(StringUtils.isNotEmpty(concurrentID)){
            obj.set("concurrentid",concurrentID);
        }
        if(StringUtils.isNotEmpty(limitStatus)){
            obj.set("limitstatus",limitStatus);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(WARN_MONITOR_LOG);
        serviceHelper.updateDataOne(obj);
    }

}
