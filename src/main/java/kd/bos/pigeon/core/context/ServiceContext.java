/*
 * Holds one service's settings (store config, table name, three queue flags and the dispatch
 * stream) and a map from account id to TaskContext, and lets a thread bind one instance through a
 * static ThreadLocal. The account-scoped calls take their key from the current RequestContext's
 * account id, so a request context must exist on the calling thread first. The flags default to
 * big queue on, no-consumer backlog off and memory cache queue on.
 */
package kd.bos.pigeon.core.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * 服务上下文
 */
public class ServiceContext {
    /**
     * Static, so the binding is per thread rather than per instance; getCurrent returns null on a
     * thread where setCurrent was never called, or after remove.
     */
    private static final ThreadLocal<ServiceContext> current = new ThreadLocal<>();
    private String name;
    private IStoreDbConfig storeDbConfig;
    private String tableName;
    //是否启用大消息队列
    private boolean enableBigQueue = true;
    //是否允许无消费客户端时堆积消息
    private boolean enableNoConsumerQueue = false;
    //是否启用缓存队列
    private boolean enableMemCacheQueue = true;
    private DispatchDataStream<PigeonMessageDTO> dispatchDataStream;

    /**
     * A plain HashMap with no locking; getTaskContexts hands out this same map, so callers that
     * add or remove accounts change it directly.
     */
    private final Map<String/*accountId*/, TaskContext> accountId2taskContextMap = new HashMap<>();

    public IStoreDbConfig getStoreDbConfig() {
        return storeDbConfig;
    }

    public void setStoreDbConfig(IStoreDbConfig storeDbConfig) {
        this.storeDbConfig = storeDbConfig;
    }

    public static ServiceContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(ServiceContext sc) {
        current.set(sc);
    }

    public static void remove() {
        current.remove();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isEnableBigQueue() {
        return enableBigQueue;
    }

    public void setEnableBigQueue(boolean enableBigQueue) {
        this.enableBigQueue = enableBigQueue;
    }

    public boolean isEnableNoConsumerQueue() {
        return enableNoConsumerQueue;
    }

    public void setEnableNoConsumerQueue(boolean enableNoConsumerQueue) {
        this.enableNoConsumerQueue = enableNoConsumerQueue;
    }

    public boolean isEnableMemCacheQueue() {
        return enableMemCacheQueue;
    }

    public void setEnableMemCacheQueue(boolean enableMemCacheQueue) {
        this.enableMemCacheQueue = enableMemCacheQueue;
    }

    public DispatchDataStream<PigeonMessageDTO> getDispatchDataStream() {
        return dispatchDataStream;
    }

    public void setDispatchDataStream(DispatchDataStream<PigeonMessageDTO> dispatchDataStream) {
        this.dispatchDataStream = dispatchDataStream;
    }

    public Map<String, TaskContext> getTaskContexts() {
        return this.accountId2taskContextMap;
    }

    /**
     * Returns null when no TaskContext is registered for the current account.
     */
    public TaskContext getCurrTaskContext() {
        String key = RequestContext.get().getAccountId();
        return this.accountId2taskContextMap.get(key);
    }

    /**
     * 通知加载消息任务
     */
    public void notifyToLoadMsg() {
        String key = RequestContext.get().getAccountId();
        TaskContext pc = this.accountId2taskContextMap.get(key);
        // Requires a TaskContext registered for the current account with its general message task
        // already set; the current time in milliseconds is passed as the notification timestamp.
        pc.getGeneralMsgTask().notify(System.currentTimeMillis());
    }
}
