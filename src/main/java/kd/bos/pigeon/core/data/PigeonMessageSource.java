/*
 * Feeds pigeon messages for one business type and one account into a dispatch stream. init stores
 * the account and its tenant and must come before run and cancel, which both read them. run
 * creates a database request context, prepares the queue table, binds the stream and starts
 * scheduling for the account. It then reads the queues with no service route from the database and
 * submits route-move tasks for them, or marks and unmarks them by app deployment in app-split
 * mode. Outside standalone deployment it also registers listeners, keyed "pigeon_source_" plus the
 * account id, for service up/down events and queue-name caching; these unblock queues, submit
 * tasks and broadcast over RPC. cancel stops the account's scheduling and removes both listeners.
 */
package kd.bos.pigeon.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.core.task.RouteMoveMessageTask;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.tenant.TenantInfo;

public class PigeonMessageSource implements DispatchSourceFunction<PigeonMessageDTO> {

    private final static Log LOGGER = LogFactory.getLog(PigeonMessageSource.class);

    /**
     * Flags that let each source object register each listener at most once; nothing resets them,
     * so a run after cancel on the same object does not register the listeners again.
     */
    private final AtomicBoolean isRegistServiceInfoListener = new AtomicBoolean(false);
    private final AtomicBoolean isRegistQueueNameListener = new AtomicBoolean(false);

    private String bizType;
    private TenantInfo tenantInfo;
    private Account account;
    private boolean isCancel = false;

    static {
        // Runs once when the class loads. Each no-route wrapper reported by PigeonQueueManager is
        // marked in every account's TaskContext of the service for the wrapper's business type, so
        // each account keeps its own entry and its own change timestamp.
        PigeonQueueManager.registerNoRouteQueueNameConsumer(new Consumer<PigeonNoRouteQueueNameWrapper>() {
            @Override
            public void accept(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
                String bizType = noRouteQueueNameWrapper.getBizType();
                PigeonSchService tempPigeonSchService = PigeonSchService.get(bizType);
                for (Map.Entry<String, TaskContext> entry : tempPigeonSchService.getServiceContext().getTaskContexts().entrySet()) {
                    //所有账套统一标记（每个账套一个副本），用于内存队列缓存控制
                    entry.getValue().markNoRouteQueueName(noRouteQueueNameWrapper.getQueueRealName(), noRouteQueueNameWrapper);
                }
            }
        });
    }

    public void init(String bizType, Account account) {
        this.bizType = bizType;
        // The tenant is resolved from the account's tenant id, so cancel and the log lines can use
        // tenantInfo without another lookup.
        this.tenantInfo = AccountUtils.getTenantByid(account.getTenantId());
        this.account = account;
    }

    /**
     * 启动消息推送处理
     *
     * @param stream
     */
    public void run(DispatchDataStream<PigeonMessageDTO> stream) {
        //创建当前线程的数据库请求上下文
        PigeonRequestContextUtil.createDbRequestContext(this.tenantInfo.getId(), this.account.getAccountId());
        LOGGER.info("tenantId:{},accountId:{} source run...", tenantInfo.getId(), account.getAccountId());

        //初始化队列表
        QueueTableHelper.tableInit();

        //初始化消息分发服务
        PigeonSchService pigeonSchService = PigeonSchService.get(this.bizType);
        //设置datastream
        pigeonSchService.getServiceContext().setDispatchDataStream(stream);
        // The stream is stored on the business type's shared ServiceContext before the account's
        // scheduling starts; the setter overwrites, so a later run for another account of the same
        // type replaces it.
        pigeonSchService.initSchByAccountId(this.account.getAccountId());

        // The store config is read from the service context once scheduling has been initialized
        // for the account.
        IStoreDbConfig storeDbConfig = pigeonSchService.getServiceContext().getStoreDbConfig();
        //初始化无服务路由队列缓存(查询当前账套数据库里的无服务路由队列)
        Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet = QueueTodoMessageEntityHelper.queryDistanctQueueName(PigeonmqFactory.getVhost(),
                storeDbConfig);
        // Without app split, every queue found in the database gets a move task at once, with no
        // deployment check; with app split the choice is made per queue by its app id.
        if (!Instance.isAppSplit()) {
            for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {
                String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();
                // The TaskContext is keyed by the account id of the thread's current
                // RequestContext, which the request context created at the start of run provides.
                TaskContext tempTaskContext = pigeonSchService.getServiceContext().getTaskContexts().get(RequestContext.get().getAccountId());
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), tempQueueName);
                // The task is first recorded in the account's other-task list and then handed to
                // the scheduler.
                tempTaskContext.getOtherTasks().add(moveMessageTask);
                //立即提交路由移动任务
                pigeonSchService.submitTask(moveMessageTask);
            }
        } else {
            initAppSpiltNoRoute(pigeonSchService, storeDbConfig, dbRouteNoServiceQueueNameSet);
        }

        //非单机部署时注册服务实例事件和队列名缓存监听
        if (!PigeonConstant.LOCAL_SERVER_STANDALONE) {
            // Both listeners are registered only when the server is not standalone; the service
            // event listener additionally requires app split.
            this.registServiceInfoListener();
            this.registCachedQueueNameListener();
        }

    }

    /**
     * For each stored no-route queue, checks whether its app id is deployed. If it is, the queue
     * is unmarked, a move task is submitted and every other instance is told to unmark it. If not,
     * the queue is marked and the whole wrapper is broadcast. For example, with queues for apps a
     * and b where only a is deployed, a's queue is unblocked and moved, while b's stays blocked.
     */
    private void initAppSpiltNoRoute(PigeonSchService pigeonSchService, IStoreDbConfig storeDbConfig, Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet) {
        for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {
            String tempAppId = tempRouteNoServiceQueueNameWrapper.getAppId();
            String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();
            if (ServiceLookup.hasDeployedAppId(tempAppId)) {
                //存在服务实例就解除阻塞
                PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);
                TaskContext tempTaskContext = pigeonSchService.getServiceContext().getTaskContexts().get(RequestContext.get().getAccountId());
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), tempQueueName);
                tempTaskContext.getOtherTasks().add(moveMessageTask);
                //立即提交路由移动任务
                pigeonSchService.submitTask(moveMessageTask);

                // In standalone mode only the broadcast is skipped; the local unmark and the move
                // task have already happened.
                if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                    continue;
                }
                //初始化时，同步其他实例上的无服务路由队列缓存
                PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
                List<ServiceInfo> allServiceInfoList = getAllServiceInfoList();
                for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                    // One remote call per listed instance for each queue: with 3 instances and 2
                    // deployed queues, that makes 6 calls. Only the queue name is sent.
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonQueueManager.class.getName(), "unmarkNoRouteQueueName", new Object[]{tempQueueName});
                }
            } else {
                //未部署服务，标记阻塞
                PigeonQueueManager.markNoRouteQueueName(tempRouteNoServiceQueueNameWrapper);
                if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                    continue;
                }
                //初始化时，同步其他实例上的无服务路由队列缓存
                PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
                List<ServiceInfo> allServiceInfoList = getAllServiceInfoList();
                for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                    // Marking sends the whole wrapper to mserviceMarkNoRouteQueueName, whereas
                    // unmarking sends only the queue name.
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonQueueManager.class.getName(), "mserviceMarkNoRouteQueueName", new Object[]{tempRouteNoServiceQueueNameWrapper});
                }
            }
        }
    }

    private void registServiceInfoListener() {
        // Registers only in app-split mode; compareAndSet makes a second call on the same object
        // do nothing.
        if (Instance.isAppSplit() && isRegistServiceInfoListener.compareAndSet(false, true)) {
            // The listener key matches the one cancel removes.
            ServiceEventManager.registerListener("pigeon_source_" + this.account.getAccountId(), new ServiceEventListener() {
                @Override
                public void serviceUp(kd.bos.pigeon.core.support.instance.ServiceInfo pigeonServiceInfo) {
                    final String innerAccountId = account.getAccountId();
                    // Each callback builds a fresh RPC request context for the account's tenant on
                    // the thread it runs on, before any lookups.
                    PigeonRequestContextUtil.createRpcRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);
                    LOGGER.info(pigeonServiceInfo.getInstanceId() + " up");
                    String[] upAppIds = pigeonServiceInfo.getAppIds();
                    try {

                        List<String> upAppIdList = Arrays.asList(upAppIds);
                        // Walks every business type's service and skips those that have no
                        // TaskContext for this account.
                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            if (tempTaskContext == null) {
                                continue;
                            }
                            //上线实例所属应用的无服务路由队列解除阻塞
                            for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : tempTaskContext.getQueueName2noRouteQueueNameWrapperMap().values()) {
                                String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();
                                String tempAppId = tempNoRouteQueueNameWrapper.getAppId();

                                // Matches by app id: if the instance brings up apps a and b, a
                                // queue whose app id is b is unblocked, while one with app id c
                                // stays blocked.
                                if (upAppIdList.contains(tempAppId)) {
                                    //存在服务实例就解除阻塞
                                    PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);
                                    IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext().getStoreDbConfig();
                                    RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), tempQueueName);
                                    tempTaskContext.getOtherTasks().add(moveMessageTask);
                                    //立即提交路由移动任务
                                    tempPigeonSchService.submitTask(moveMessageTask);
                                    // Skips only the broadcast for this queue; the unmark and the
                                    // move task have already been done.
                                    if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                                        continue;
                                    }
                                    List<ServiceInfo> allServiceInfoList = getAllServiceInfoList();
                                    for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                                        //通知其他实例解除阻塞
                                        EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonQueueManager.class.getName(), "unmarkNoRouteQueueName", new Object[]{tempQueueName});
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends processing for this event; it is logged with the
                        // account and app ids, and the remaining queues wait for a later event.
                        LOGGER.error("PigeonMessageSource#serviceUp error,accountId={},upAppIds={}", innerAccountId, upAppIds, e);
                    }
                }

                @Override
                public void serviceDown(kd.bos.pigeon.core.support.instance.ServiceInfo pigeonServiceInfo) {
                    final String innerAccountId = account.getAccountId();
                    // This callback uses a database request context, unlike the RPC context in
                    // serviceUp.
                    PigeonRequestContextUtil.createDbRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);
                    LOGGER.info(pigeonServiceInfo.getInstanceId() + " down");
                    String downInstanceId = pigeonServiceInfo.getInstanceId();

                    try {
                        //下线实例上的异常状态消息提交重置任务
                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            if (tempTaskContext == null) {
                                continue;
                            }
                            // A separate reset task, targeting the instance that went down, is
                            // created for each business type service that has a TaskContext for
                            // this account.
                            ErrorStatusResetMessageTask errorStatusResetMessageTask = new ErrorStatusResetMessageTask(downInstanceId);
                            tempTaskContext.getOtherTasks().add(errorStatusResetMessageTask);
                            tempPigeonSchService.submitTask(errorStatusResetMessageTask);
                        }
                    } catch (Exception e) {
                        LOGGER.error("PigeonMessageSource#serviceDown error,accountId={},downInstanceId={}", innerAccountId, downInstanceId, e);
                    }
                }
            });
        }

    }

    private void registCachedQueueNameListener() {
        // compareAndSet keeps this registration to once per source object.
        if (this.isRegistQueueNameListener.compareAndSet(false, true)) {
            PigeonQueueManager.registerQueueNameListener("pigeon_source_" + this.account.getAccountId(), new PigeonQueueManager.QueueNameCachedListener() {
                @Override
                public void cacheQueueName(String queueName) {
                    final String innerAccountId = account.getAccountId();
                    try {
                        PigeonRequestContextUtil.createRpcRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);
                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            //只处理当前账套下被标记为无服务路由的队列
                            if (tempTaskContext == null || !tempTaskContext.getNoRouteQueueNameSet().contains(queueName)) {
                                continue;
                            }
                            //存在服务实例就解除阻塞
                            LOGGER.info("cacheQueueName:{}", queueName);
                            // The queue is unblocked locally, then its stored messages are
                            // scheduled to move, and other instances are told to unblock it too.
                            PigeonQueueManager.unmarkNoRouteQueueName(queueName);
                            IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext().getStoreDbConfig();
                            RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), queueName);
                            tempTaskContext.getOtherTasks().add(moveMessageTask);
                            //立即提交路由移动任务
                            tempPigeonSchService.submitTask(moveMessageTask);
                            if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                                continue;
                            }
                            List<ServiceInfo> allServiceInfoList = getAllServiceInfoList();
                            for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                                //通知其他实例更新无服务路由队列缓存
                                EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonQueueManager.class.getName(), "unmarkNoRouteQueueName", new Object[]{queueName});
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("PigeonMessageSource#cacheQueueName error,accountId={},cacheQueueName={}", innerAccountId, queueName, e);
                    }
                }

                @Override
                public void removeQueueName(String queueName) {
                    //移除队列名时无需处理
                }
            });

        }

    }

    /**
     * Returns a copy of the service list, so removeIf never alters the factory's list. Gateways
     * are kept, along with any instance known to ServiceInfoManager: from gateway G, registered S1
     * and unregistered S2, the result is [G, S1].
     */
    private List<ServiceInfo> getAllServiceInfoList() {
        List<ServiceInfo> copyAllServiceInfoList = new ArrayList<>(ServiceInfoFactory.get().getServiceList());
        copyAllServiceInfoList.removeIf(tempServiceInfo -> {
            //只保留网关实例以及已登记的服务实例
            return !tempServiceInfo.isGateWay() && ServiceInfoManager.getServiceInfoByInstanceId(tempServiceInfo.getInstanceId()) == null;
        });
        return copyAllServiceInfoList;
    }

    /**
     * Stops the account's scheduling before removing the business type's service from the
     * registry, then removes both listeners under the same key they were registered with.
     */
    public void cancel() {
        this.isCancel = true;
        String accountId = this.account.getAccountId();
        LOGGER.info("tenantId:{},accountId:{} source stop...", this.tenantInfo.getId(), this.account.getAccountId());
        //反初始化消息分发服务
        PigeonSchService.get(this.bizType).stopSchByAccountId(accountId);
        //删除某个业务类型的消息分发服务，不占缓存资源
        PigeonSchService.remove(this.bizType);
        ServiceEventManager.removeListener("pigeon_source_" + accountId);
        PigeonQueueManager.removeQueueNameListener("pigeon_source_" + accountId);
    }

}
