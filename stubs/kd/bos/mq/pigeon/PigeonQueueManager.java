/*
 * Stand-in for the queue side of the platform's pigeon MQ
 * (kd.bos.mq.pigeon.PigeonQueueManager): the consumer nodes of each queue, as
 * the live nodes publish them in the registry folder (refreshed by MQService),
 * with listeners told when a queue gains a consumer node; the queues'
 * concurrency cache; and the no-route marks, handed to the registered
 * consumer.
 */
package kd.bos.mq.pigeon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class PigeonQueueManager {

    private static final Log LOGGER = LogFactory.getLog(PigeonQueueManager.class);

    private static volatile Map<String, Set<ServiceInfo>> queueName2serviceInfoSetMap = new HashMap<>();
    private static final Map<String, Integer> queueName2defConcurrencyMap = new ConcurrentHashMap<>();
    private static final Set<String> noRouteQueueNameSet = ConcurrentHashMap.newKeySet();
    private static final List<Consumer<PigeonNoRouteQueueNameWrapper>> noRouteQueueNameConsumerList = new CopyOnWriteArrayList<>();
    private static final Map<String, QueueNameCachedListener> queueNameListenerMap = new ConcurrentHashMap<>();

    public interface QueueNameCachedListener {
        void cacheQueueName(String queueName);

        void removeQueueName(String queueName);
    }

    /**
     * @return the consumer nodes of the queue, null when it has none
     */
    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        Set<ServiceInfo> serviceInfoSet = queueName2serviceInfoSetMap.get(queueName);
        return serviceInfoSet == null ? null : new HashSet<>(serviceInfoSet);
    }

    /**
     * Reads the consumed queues of the live nodes; tells the listeners of each queue that gained a consumer node.
     */
    public static synchronized void refreshQueueServiceInfo() {
        Map<String, Set<ServiceInfo>> currMap = new HashMap<>();
        for (kd.bos.mservice.monitor.ServiceInfo node : ServiceInfoFactory.get().getServiceList()) {
            Path queuesFile = ServiceInfoFactory.getRegistryDir().resolve(node.getInstanceId() + ".queues");
            String queueNames;
            try {
                queueNames = Files.readString(queuesFile);
            } catch (IOException e) {
                continue; // the node consumes nothing
            }
            for (String queueName : queueNames.split(",")) {
                if (!queueName.isEmpty()) {
                    currMap.computeIfAbsent(queueName, key -> new HashSet<>())
                            .add(new ServiceInfo(node.getInstanceId(), node.getIp(), node.getRpcPort(), node.getAppIds()));
                }
            }
        }
        Map<String, Set<ServiceInfo>> lastMap = queueName2serviceInfoSetMap;
        queueName2serviceInfoSetMap = currMap;
        for (Map.Entry<String, Set<ServiceInfo>> entry : currMap.entrySet()) {
            if (!lastMap.getOrDefault(entry.getKey(), new HashSet<>()).containsAll(entry.getValue())) {
                for (QueueNameCachedListener listener : queueNameListenerMap.values()) {
                    listener.cacheQueueName(entry.getKey());
                }
            }
        }
    }

    public static int getQueueDefConcurrency(String queueName) {
        return queueName2defConcurrencyMap.getOrDefault(queueName, -1);
    }

    public static void cacheQueueDefConcurrency(String queueName, int defConcurrency) {
        queueName2defConcurrencyMap.put(queueName, defConcurrency);
    }

    public static void registerNoRouteQueueNameConsumer(Consumer<PigeonNoRouteQueueNameWrapper> consumer) {
        noRouteQueueNameConsumerList.add(consumer);
    }

    public static void markNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        LOGGER.info("markNoRouteQueueName:{}", noRouteQueueNameWrapper.getQueueRealName());
        noRouteQueueNameSet.add(noRouteQueueNameWrapper.getQueueRealName());
        noRouteQueueNameConsumerList.forEach(consumer -> consumer.accept(noRouteQueueNameWrapper));
    }

    /**
     * RPC entry of markNoRouteQueueName.
     */
    public static void mserviceMarkNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        markNoRouteQueueName(noRouteQueueNameWrapper);
    }

    public static void unmarkNoRouteQueueName(String queueName) {
        LOGGER.info("unmarkNoRouteQueueName:{}", queueName);
        noRouteQueueNameSet.remove(queueName);
    }

    public static void registerQueueNameListener(String name, QueueNameCachedListener listener) {
        queueNameListenerMap.put(name, listener);
    }

    public static void removeQueueNameListener(String name) {
        queueNameListenerMap.remove(name);
    }
}
