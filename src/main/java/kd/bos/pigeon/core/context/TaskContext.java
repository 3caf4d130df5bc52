/*
 * Keeps per-account task state: an atomic lifecycle state starting at NOT_INIT, the general
 * message loading task, a list of other tasks, a set of big queue names and a concurrent map of
 * queues that have no service route. Marking or unmarking a no-route queue first refreshes a
 * change timestamp, so a task that compares timestamps can tell that the no-route set has changed.
 */
package kd.bos.pigeon.core.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.core.task.Task;
import kd.bos.pigeon.core.task.TaskState;

/**
 * 任务上下文
 */
public class TaskContext {

    /**
     * Atomic, so when two threads call cmpAndSetState with the same old value, only one of them
     * gets true.
     */
    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.NOT_INIT);

    //通用消息加载任务
    private GeneralMessageTask generalMsgTask = null;
    //其它任务列表
    private final List<Task> otherTasks = new ArrayList<>(10);

    //大消息队列名缓存
    private final Set<String/*queueName*/> bigQueueNameSet = new HashSet<>(8);
    //缓存无服务路由的队列名及其包装信息
    private final Map<String/*queueName*/, PigeonNoRouteQueueNameWrapper> queueName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>(8);

    //无服务路由队列状态最近一次变更的时间，以便消息任务对比后立即开始最新消息的加载
    private final AtomicLong queueStateChangeTime = new AtomicLong(System.currentTimeMillis());


    public TaskState getState() {
        return this.state.get();
    }

    public void setState(TaskState state) {
        this.state.set(state);
    }

    /**
     * Returns false and leaves the state unchanged when the current state is not oldVal.
     */
    public boolean cmpAndSetState(TaskState oldVal, TaskState newVal) {
        return this.state.compareAndSet(oldVal, newVal);
    }

    public GeneralMessageTask getGeneralMsgTask() {
        return generalMsgTask;
    }

    public void setGeneralMsgTask(GeneralMessageTask generalMsgTask) {
        this.generalMsgTask = generalMsgTask;
    }

    /**
     * Returns the ArrayList itself, which has no locking; callers append tasks to it directly.
     */
    public List<Task> getOtherTasks() {
        return otherTasks;
    }

    public Set<String> getBigQueueNameSet() {
        return bigQueueNameSet;
    }


    public Set<String> getNoRouteQueueNameSet() {
        // A live key view of the concurrent map: it reflects later marks and unmarks, and removing
        // a name from it removes the map entry.
        return this.queueName2noRouteQueueNameWrapperMap.keySet();
    }

    public Map<String, PigeonNoRouteQueueNameWrapper> getQueueName2noRouteQueueNameWrapperMap() {
        return this.queueName2noRouteQueueNameWrapperMap;
    }


    public void markNoRouteQueueName(String queueName, PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        //标记时刷新队列状态变更时间
        this.updateQueueStateChangeTime();
        // The timestamp is refreshed even when the queue is already marked; an existing wrapper
        // for the same name is replaced.
        this.queueName2noRouteQueueNameWrapperMap.put(queueName, noRouteQueueNameWrapper);
    }

    public PigeonNoRouteQueueNameWrapper unmarkNoRouteQueueName(String queueName) {
        //移除时刷新队列状态变更时间
        this.updateQueueStateChangeTime();
        // Returns the removed wrapper, or null when the name was not marked; the timestamp is
        // refreshed in both cases.
        return this.queueName2noRouteQueueNameWrapperMap.remove(queueName);
    }

    public long getQueueStateChangeTime() {
        return this.queueStateChangeTime.get();
    }

    public void updateQueueStateChangeTime() {
        this.queueStateChangeTime.set(System.currentTimeMillis());
    }
}
