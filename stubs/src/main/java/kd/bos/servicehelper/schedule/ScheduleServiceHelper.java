/* Stand-in of the platform: the scheduler's jobs and plans. */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Stores the job; returns its id. */
    public static String createJob(JobInfo jobInfo) {
        throw new UnsupportedOperationException("scheduler jobs and plans come with a later issue");
    }

    /** Stores the plan; returns its id. */
    public static String createPlan(PlanInfo planInfo) {
        throw new UnsupportedOperationException("scheduler jobs and plans come with a later issue");
    }

    public static void deleteJob(String jobId) {
        throw new UnsupportedOperationException("scheduler jobs and plans come with a later issue");
    }

    public static void deletePlan(String planId) {
        throw new UnsupportedOperationException("scheduler jobs and plans come with a later issue");
    }
}
