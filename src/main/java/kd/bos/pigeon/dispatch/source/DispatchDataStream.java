/*
 * Routes each dispatch task to one consumer instance of its queue over RPC and gathers a per-task
 * outcome into a DispatchJobResult. Both public entry points go through dispatch, which checks in
 * order that the task's app is deployed, that its queue has consumers, and then picks a consumer
 * from a rotating batch offset plus the task's index. send turns the RPC reply into a failure
 * stage, or null for success. The round counter is the only state shared between calls.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.CollectionUtils;

/**
 * 派发任务流：按应用和队列路由每个任务，RPC发给队列的一个消费节点
 */
public class DispatchDataStream<T> {

    private static final Log LOGGER = LogFactory.getLog(DispatchDataStream.class);

    // 每批轮换起始消费节点
    private final AtomicInteger round = new AtomicInteger(0);

    /**
     * 一批任务发给队列的同一个消费节点(按批轮换)
     */
    public DispatchJobResult<T> collection(List<DispatchTaskDTO<T>> taskList) {
        return dispatch(taskList, 1);
    }

    /**
     * 一批任务分散发给队列的至多size个消费节点
     */
    public DispatchJobResult<T> broadcastCollection(List<DispatchTaskDTO<T>> taskList, int size) {
        return dispatch(taskList, size);
    }

    private DispatchJobResult<T> dispatch(List<DispatchTaskDTO<T>> taskList, int size) {
        // floorMod keeps the offset non-negative after the counter wraps past Integer.MAX_VALUE
        // into negative values; getAndIncrement gives concurrent batches different starting
        // points.
        int offset = Math.floorMod(round.getAndIncrement(), Integer.MAX_VALUE);
        // Caches the deployment check so each appId is looked up once per batch, however many of
        // its tasks the batch holds.
        Map<String, Boolean> appId2deployedMap = new HashMap<>();
        List<DispatchTaskResultVO<T>> resultList = new ArrayList<>(taskList.size());
        for (int i = 0; i < taskList.size(); i++) {
            DispatchTaskDTO<T> task = taskList.get(i);
            DispatchTaskFailTranformation failTranformation;
            Set<ServiceInfo> queueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(task.getQueueName());
            // The deployment check runs before the consumer check, so a task for an undeployed app
            // is reported as ROUTE_NOSERVICE even if its queue has consumers.
            if (!appId2deployedMap.computeIfAbsent(task.getAppId(), ServiceLookup::hasDeployedAppId)) {
                failTranformation = DispatchTaskFailTranformation.ROUTE_NOSERVICE;
            } else if (CollectionUtils.isEmpty(queueServiceInfoSet)) {
                failTranformation = DispatchTaskFailTranformation.ROUTE_NOCONSUMER;
            } else {
                List<ServiceInfo> consumerList = new ArrayList<>(queueServiceInfoSet);
                // Sorting by instance id gives a fixed order, so the same offset picks the same
                // consumer whatever the set's iteration order.
                consumerList.sort(Comparator.comparing(ServiceInfo::getInstanceId));
                // The index is (offset + i % size) % n. With size 1 every task gets offset % n.
                // With offset 5, size 3 and 4 consumers, tasks 0 to 3 go to indexes 1, 2, 3, 1.
                // Math.max stops a size of 0 from throwing on i % 0 and treats a negative size as
                // 1.
                ServiceInfo consumer = consumerList.get((offset + i % Math.max(size, 1)) % consumerList.size());
                failTranformation = send(consumer, task);
            }
            resultList.add(new DispatchTaskResultVO<>(task, failTranformation));
        }
        return new DispatchJobResult<>(resultList);
    }

    private DispatchTaskFailTranformation send(ServiceInfo consumer, DispatchTaskDTO<T> task) {
        try {
            // Calls mserviceConsume on PigeonConsumerManager at the consumer's ip and RPC port,
            // passing only the task's data.
            Object isTaken = EndPointInvokeServiceHelper.invoke(consumer.getIp(), consumer.getRpcPort(),
                    PigeonConsumerManager.class.getName(), "mserviceConsume", new Object[]{task.getData()});
            // Any reply other than Boolean.TRUE, including null, counts as the consumer declining
            // the task.
            return Boolean.TRUE.equals(isTaken) ? null : DispatchTaskFailTranformation.FILTER;
        } catch (Exception e) {
            // The exception is logged and not rethrown, so one failed RPC marks only its own task
            // and the batch goes on.
            LOGGER.error("dispatch error,id:{},queueName:{},targetInstanceId:{}", task.getId(), task.getQueueName(), consumer.getInstanceId(), e);
            return DispatchTaskFailTranformation.RPC;
        }
    }
}
