// Stand-in for the in-house base library's job service (com.ox.component.service), which is not served: once started,
// it checks the added jobs every minute on a background thread and runs those that may run.
package com.ox.component.service;

import android.content.Context;

import com.ox.component.utils.thread.ThreadPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleJobService {

    public interface Job {
        long getIntervalTime();

        void doJob();

        boolean canRun();
    }

    private static final long CHECK_INTERVAL = 60 * 1000;
    private static final List<Job> jobs = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static synchronized void start(Context context) {
        if (!started) {
            started = true;
            ThreadPool.execute(ScheduleJobService::runJobs);
        }
    }

    public static void addJob(Job job) {
        jobs.add(job);
    }

    private static void runJobs() {
        for (Job job : jobs) {
            if (job.canRun()) {
                job.doJob();
            }
        }
        ThreadPool.executeDelayed(ScheduleJobService::runJobs, CHECK_INTERVAL);
    }
}
