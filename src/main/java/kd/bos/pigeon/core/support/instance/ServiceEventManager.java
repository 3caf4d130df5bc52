/*
 * Static registry of named listeners. ServiceInfoManager notifies them through fireServiceEvent
 * when instances come up or go down.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按名称登记的服务节点上下线监听，由ServiceInfoManager通知
 */
public class ServiceEventManager {

    private static final Log LOGGER = LogFactory.getLog(ServiceEventManager.class);

    /**
     * Keyed by name, so registering under an existing name replaces the earlier listener. The
     * concurrent map allows registration and removal while events are being fired.
     */
    private static final Map<String, ServiceEventListener> name2listenerMap = new ConcurrentHashMap<>();

    public static void registerListener(String name, ServiceEventListener listener) {
        name2listenerMap.put(name, listener);
    }

    public static void removeListener(String name) {
        name2listenerMap.remove(name);
    }

    static void fireServiceEvent(ServiceInfo serviceInfo, boolean isUp) {
        // Iteration order over the map is unspecified, so listeners cannot rely on running before
        // one another.
        for (Map.Entry<String, ServiceEventListener> entry : name2listenerMap.entrySet()) {
            // An exception from one listener is logged, and the loop continues with the next
            // listener.
            try {
                if (isUp) {
                    entry.getValue().serviceUp(serviceInfo);
                } else {
                    entry.getValue().serviceDown(serviceInfo);
                }
            } catch (Exception e) {
                LOGGER.error("serviceEvent error,listener:{},instanceId:{},up:{}", entry.getKey(), serviceInfo.getInstanceId(), isUp, e);
            }
        }
    }
}
