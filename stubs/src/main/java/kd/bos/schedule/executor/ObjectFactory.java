/* Stand-in of the platform: gives the scheduler's data access objects. */
package kd.bos.schedule.executor;

import kd.bos.schedule.dao.TaskDao;

public class ObjectFactory {
    private final TaskDao taskDao = new TaskDao();

    public TaskDao getTaskDao() {
        return taskDao;
    }
}
