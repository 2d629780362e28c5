/*
 * Reports PokeTest progress into the scheduler task record named by taskId. The progress, desc and
 * custData fields persist between calls. feedbackProgress replaces the first two, while the fail,
 * file URL and log id methods merge keys into custData. Each of these writes all three through the
 * task DAO, while complete writes only custData.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.schedule.executor.ExecutorService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 穿行测试执行进度
 */
@ExcludeFromJacocoGeneratedReport
public class WarnPokeTestProgressImpl implements ExportProgress {
    private String taskId;
    private int progress;
    private String desc;
    private Map<String,Object> custData = new HashMap<>();

    public WarnPokeTestProgressImpl(String taskId){
        this.taskId = taskId;
    }
    @Override
    public void feedbackProgress(int total, int complete) {
        // The complete count is stored as the percentage, so feedbackProgress(100, 100) gives 100
        // and feedbackProgress(100, 0) gives 0. Total is kept only in custData and the
        // description.
        progress = complete;
        custData.put("total", String.valueOf(total));
        custData.put("complete",String.valueOf(complete));
        desc = String.format(Locale.ROOT, ResManager.loadKDString("总数%1$s，已处理 %2$s %%。","WarnPokeTestProgressImpl_1","hrmp-hrcs-warn-business",  new Object[0]), total, complete);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        if(data != null){
            // Keys accumulate across calls, so a later write of fail or logid keeps earlier
            // entries. Null data just re-sends the current state.
            custData.putAll(data);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    @Override
    public void fail(String failMessage) {
        Map<String,Object> data = new HashMap<>();
        data.put("fail",true);
        data.put("failmessage",failMessage);
        feedbackCustData(data);
    }

    @Override
    public void feedbackFileUrl(String url) {
        Map<String,Object> data = new HashMap<>();
        data.put("downloadurl",url);
        feedbackCustData(data);
    }

    @Override
    public void feedbackLogId(Object logId) {
        Map<String,Object> data = new HashMap<>();
        data.put("logid",logId);
        feedbackCustData(data);
    }

    @Override
    public void complete() {
        // Writes the accumulated custom data without changing the progress or the description.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId,custData);
    }
}
