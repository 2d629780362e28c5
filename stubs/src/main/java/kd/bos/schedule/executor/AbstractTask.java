/* Stand-in of the platform: a scheduled task; the scheduler sets the task id and calls execute. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** The task's handler of run messages; none unless a task gives one. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /** Whether the scheduler may run the task again after a failure; not unless a task says so. */
    public boolean isSupportReSchedule() {
        return false;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
