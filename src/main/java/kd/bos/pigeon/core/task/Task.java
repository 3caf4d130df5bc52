/*
 * Base for background jobs whose run method brackets the subclass's doRun between
 * ThreadLifeCycleManager.start and end, and gives each pass a fresh trace id. The work is skipped
 * when the current account is absent from the service's task contexts; in that case interval is
 * set to 0. Anything thrown inside the try block is logged under getName() and not rethrown. The
 * interval and schedule fields are plain mutable settings for whoever schedules the task.
 */
package kd.bos.pigeon.core.task;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;

public abstract class Task implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(Task.class);
    /**
     * Starts at 1000; run overwrites it with 0 when the account has no task context.
     */
    private int interval = 1000;
    private boolean schedule = false;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public abstract String getName();

    public abstract void doRun();

    @Override
    public void run() {
        try {
            ThreadLifeCycleManager.start();
            String accountId = RequestContext.get().getAccountId();
            //当前服务的任务上下文中不包含该租户时,间隔置0且不执行
            if (!ServiceContext.getCurrent().getTaskContexts().containsKey(accountId)) {
                interval = 0;
            } else {
                // A new trace id per pass keeps the logs of separate runs of the same task apart.
                RequestContext.get().setTraceId(TraceIdUtil.createTraceIdString());
                doRun();
            }
        } catch (Throwable t) {
            LOGGER.error(getName() + " run error", t);
        } finally {
            ThreadLifeCycleManager.end();
        }
    }
}
