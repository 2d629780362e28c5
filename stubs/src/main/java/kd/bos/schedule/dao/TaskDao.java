/* Stand-in of the platform: writes a scheduler task record (progress, description, custom data). */
package kd.bos.schedule.dao;

import java.util.Map;

public class TaskDao {

    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        throw new UnsupportedOperationException("scheduler task records come with a later issue");
    }

    public void updateCustomData(String taskId, Map<String, Object> customData) {
        throw new UnsupportedOperationException("scheduler task records come with a later issue");
    }
}
