/*
 * Keeps one scheduling service per business type, created lazily with its own ServiceContext, a
 * store configuration extension, a cache and a single PigeonSch. For each account it builds a
 * TaskContext holding an error-reset task, a clear task and a general message task, and submits
 * all three to that scheduler. Stopping an account drops its context, zeroes every task interval,
 * marks the context STOP and asks the scheduler to drop that account's work. notifyToLoadMsg
 * revives a non-running context for the current request's account before it forwards the
 * notification. A service is discarded only once it has no account contexts left.
 */
package kd.bos.pigeon.core.sch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.task.ClearMessageTask;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.core.task.Task;
import kd.bos.pigeon.core.task.TaskState;

/**
 *
 *  服务
 *
 *  控制任务的调度
 */
public class PigeonSchService {
    /**
     * Keyed by business type, and computeIfAbsent in get means initService runs at most once per
     * key even when calls are concurrent.
     */
    private static final Map<String, PigeonSchService> bizType2schServiceMap = new ConcurrentHashMap<>(4);
    private final String bizType;
    // 主要调度
    private PigeonSch MAIN;

    private ServiceContext serviceContext = null;
    private PigeonCache cache = null;

    private PigeonSchService(String bizType) {
        this.bizType = bizType;
    }

    public static PigeonSchService get(String bizType) {
        return bizType2schServiceMap.computeIfAbsent(bizType, key -> {
            PigeonSchService tempPigeonSchService = new PigeonSchService(bizType);
            tempPigeonSchService.initService();
            return tempPigeonSchService;
        });
    }

    /**
     * remove, once no account runs in it
     */
    public static void remove(final String bizType) {
        // Returning null from the remapping function deletes the entry, so a service that still
        // has account contexts stays registered.
        bizType2schServiceMap.computeIfPresent(bizType, (key, service) -> service.getServiceContext().getTaskContexts().isEmpty() ? null : service);
    }

    public static Collection<PigeonSchService> getAllPigeonSchService() {
        return bizType2schServiceMap.values();
    }


    // 初始化服务上下文、存储配置与调度
    private void initService() {
        this.serviceContext = new ServiceContext();

        ExtensionFactory<IStoreDbConfig> storeDbConfigExtensionFactory =
                ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class);
        IStoreDbConfig storeDbConfig = storeDbConfigExtensionFactory.getExtension(bizType);
        serviceContext.setStoreDbConfig(storeDbConfig);

        this.cache = new PigeonCache();

        this.MAIN = new PigeonSch("pigeon_sch_" + bizType, 20, serviceContext, cache);
    }

    public void initSchByAccountId(String accountId) {
        TaskContext taskContext = serviceContext.getTaskContexts().get(accountId);
        if (taskContext == null) {
            TaskContext tmp = new TaskContext();
            // putIfAbsent followed by the re-read picks one winner when two threads start the same
            // account. Only the thread whose own tmp was stored creates the tasks, so they are
            // submitted once.
            serviceContext.getTaskContexts().putIfAbsent(accountId, tmp);
            taskContext = serviceContext.getTaskContexts().get(accountId);

            if (tmp == taskContext) {
                {
                    ErrorStatusResetMessageTask errorStatusResetMessageTask = new ErrorStatusResetMessageTask(null);
                    taskContext.getOtherTasks().add(errorStatusResetMessageTask);
                    MAIN.submit(errorStatusResetMessageTask, errorStatusResetMessageTask.getInterval());
                }

                {
                    ClearMessageTask clearMessageTask = new ClearMessageTask();
                    taskContext.getOtherTasks().add(clearMessageTask);
                    MAIN.submit(clearMessageTask, 1);
                }

                {
                    GeneralMessageTask generalMessageTask = new GeneralMessageTask();
                    taskContext.setGeneralMsgTask(generalMessageTask);
                    MAIN.submit(generalMessageTask, generalMessageTask.getInterval());
                }

                // The state becomes RUNNING only after all three tasks have been submitted.
                tmp.setState(TaskState.RUNNING);
            }
        } else {
            TaskState state = taskContext.getState();
            // Compare-and-set lets only one caller move a non-running context back to RUNNING, so
            // the general task is revived at most once per restart.
            if (state != TaskState.RUNNING && taskContext.cmpAndSetState(state, TaskState.RUNNING)) {
                //状态重新开启
                GeneralMessageTask generalMessageTask = taskContext.getGeneralMsgTask();
                generalMessageTask.setInterval(1);
                // The task is resubmitted only if it is not already scheduled, which avoids a
                // second copy in the scheduler.
                if(!generalMessageTask.isSchedule()) {
                    //  状态不一致
                    MAIN.submit(generalMessageTask, generalMessageTask.getInterval());
                }
            }
        }
    }

    public void stopSchByAccountId(String accountId) {
        // Because the context is removed first, a later initSchByAccountId call for this account
        // builds a fresh context rather than reviving this one.
        TaskContext taskContext = serviceContext.getTaskContexts().remove(accountId);
        if (taskContext != null) {
            taskContext.getGeneralMsgTask().setInterval(0);

            for (Task task : taskContext.getOtherTasks()) {
                task.setInterval(0);
            }

            taskContext.setState(TaskState.STOP);

            MAIN.removeByAccountId(accountId);

        }
    }

    public void submitTask(Task task) {
        MAIN.submit(task, task.getInterval());
    }

    public List<String> getRunningAccountIdList() {
        // Returns a copy, so callers can iterate it while accounts start or stop.
        return new ArrayList<>(serviceContext.getTaskContexts().keySet());
    }

    // 检查 ctx's task work thread
    private boolean checkSch() {
        // Unlike initSchByAccountId, this never creates a context. An account without one returns
        // false, and no load notification is sent.
        String key = RequestContext.get().getAccountId();
        TaskContext pc = serviceContext.getTaskContexts().get(key);
        if (pc != null) {
            TaskState state = pc.getState();
            if (state != TaskState.RUNNING && pc.cmpAndSetState(state, TaskState.RUNNING)) {
                GeneralMessageTask task = pc.getGeneralMsgTask();
                task.setInterval(1);
                // Unlike the revival path in initSchByAccountId, this submits without checking
                // isSchedule.
                MAIN.submit(task, task.getInterval());
            }
        }

        return pc != null;
    }

    public void notifyToLoadMsg() {
        if (checkSch()) {
            serviceContext.notifyToLoadMsg();
        }
    }

    public PigeonSch getPigeonSch() {
        return MAIN;
    }

    public String getBizType() {
        return bizType;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

}
