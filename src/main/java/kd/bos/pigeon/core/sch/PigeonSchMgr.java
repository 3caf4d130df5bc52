/*
 * Gives a thread a thread-local handle onto one scheduler and its service context. Tasks are added
 * to or dropped from the task context of the account in the current RequestContext. Both removal
 * and big-message loader registration edit the account's task list and update the queue state
 * change time.
 */
package kd.bos.pigeon.core.sch;

import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.task.BigMessageTask;
import kd.bos.pigeon.core.task.Task;

public class PigeonSchMgr {
    /**
     * Set by setCurrent and cleared by remove on the same thread, so getCurrent returns null on a
     * thread where nothing was set.
     */
    private static final ThreadLocal<PigeonSchMgr> current = new ThreadLocal<>();

    private final PigeonSch schedule;

    private final ServiceContext serviceContext;

    protected PigeonSchMgr(PigeonSch schedule, ServiceContext serviceContext) {
        this.schedule = schedule;
        this.serviceContext = serviceContext;
    }

    public static PigeonSchMgr getCurrent() {
        return current.get();
    }

    public static void setCurrent(PigeonSchMgr sc) {
        current.set(sc);
    }

    public static void remove() {
        current.remove();
    }

    public TaskContext getTaskContext() {
        String key = RequestContext.get().getAccountId();
        return serviceContext.getTaskContexts().get(key);
    }

    public void submitTask(Task task) {
        schedule.submit(task, task.getInterval());
    }

    public void removeTask(Task task) {
        removeTask(task,null);
    }

    /**
     * The supplier runs after the task leaves the list but before the change time is updated, and
     * its result is ignored.
     */
    public void removeTask(Task task,Supplier supplier) {
        TaskContext taskContext = getTaskContext();
        if (taskContext != null) {
            taskContext.getOtherTasks().remove(task);
            if(null != supplier){
                supplier.get();
            }
            taskContext.updateQueueStateChangeTime();
        }
        // This runs even when the account has no task context, so the interval is zeroed either
        // way.
        task.setInterval(0);
    }

    public void addBigMsgLoader(String name) {
        TaskContext taskContext = getTaskContext();
        if (taskContext == null) {
            return;
        }

        // Locking the context makes the duplicate check and the add one step, so this method adds
        // at most one BigMessageTask per queue name.
        synchronized (taskContext) {
            for (Task task : taskContext.getOtherTasks()) {
                if (task instanceof BigMessageTask) {
                    if (((BigMessageTask) task).getQueueName().equals(name)) {
                        return;
                    }
                }
            }

            BigMessageTask task = new BigMessageTask(name);
            taskContext.getOtherTasks().add(task);
            taskContext.getBigQueueNameSet().add(name);

            taskContext.updateQueueStateChangeTime();

            schedule.submit(task, task.getInterval());
        }

    }


}
