/*
 * Stand-in of the platform: writes a scheduler task record (progress, description, custom data), a row of the
 * platform table T_SCH_TASK that the scheduler (the start) made when it began the task. The custom data is stored
 * as a JSON object. A task id without a record is refused.
 */
package kd.bos.schedule.dao;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Db;

public class TaskDao {

    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        check(taskId, Db.update("UPDATE T_SCH_TASK SET FPROGRESS = ?, FDESC = ?, FCUSTOMDATA = ? WHERE FID = ?", progress, desc,
                customData == null ? null : JSON.toJSONString(customData), taskId));
    }

    public void updateCustomData(String taskId, Map<String, Object> customData) {
        check(taskId, Db.update("UPDATE T_SCH_TASK SET FCUSTOMDATA = ? WHERE FID = ?",
                customData == null ? null : JSON.toJSONString(customData), taskId));
    }

    private static void check(String taskId, int updated) {
        if (updated == 0) {
            throw new IllegalArgumentException("no scheduler task record " + taskId);
        }
    }
}
