/*
 * Keeps a snapshot of the platform's non-gateway service instances and turns changes in it into up
 * and down events for ServiceEventManager listeners. initServiceInfoObserver fills the snapshot
 * once without events. After that, a daemon timer re-reads the list every two seconds and fires
 * events for the difference. The snapshot is swapped whole through a volatile field, so readers
 * see either the old set or the new one. pingPongTest checks a node by an RPC call to
 * ElectorService.ping.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.pigeon.elect.ElectorService;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * 平台非网关服务节点集合，由观察者定时刷新，并通知节点上下线
 */
public class ServiceInfoManager {

    private static final Log LOGGER = LogFactory.getLog(ServiceInfoManager.class);

    /**
     * The refresh period in milliseconds, used both as the first delay and as the repeat interval.
     */
    private static final long OBSERVER_INTERVAL = 2000;

    /**
     * Guards initServiceInfoObserver, so only the first call starts a timer.
     */
    private static final AtomicBoolean observerInit = new AtomicBoolean(false);

    /**
     * Replaced as a whole and never modified after publication, so lookups iterate it without
     * locking.
     */
    private static volatile Set<ServiceInfo> allServiceInfoSet = new HashSet<>();

    /**
     * 初始化服务节点观察者：先同步一次节点集合，之后定时刷新并通知上下线
     */
    public static void initServiceInfoObserver() {
        if (!observerInit.compareAndSet(false, true)) {
            return;
        }
        // The first sync runs without notification, so instances already present at startup
        // produce no serviceUp events.
        syncNotifyUpdateServiceInfo(false);
        // A daemon thread, so the timer does not keep the JVM alive.
        Timer timer = new Timer("PigeonServiceInfoObserver", true); // CHECKSTYLE IGNORE
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Exceptions are caught because one escaping a TimerTask cancels the Timer and
                // stops all later refreshes.
                try {
                    syncNotifyUpdateServiceInfo(true);
                } catch (Exception e) {
                    LOGGER.error("serviceInfoObserver error", e);
                }
            }
        }, OBSERVER_INTERVAL, OBSERVER_INTERVAL);
    }

    /**
     * 同步刷新节点集合
     * @param isNotify 是否通知上下线的节点
     */
    public static synchronized void syncNotifyUpdateServiceInfo(boolean isNotify) {
        // The method is synchronized, so the timer and direct callers cannot interleave and each
        // change is announced once. Gateway instances are skipped.
        Set<ServiceInfo> currServiceInfoSet = new HashSet<>();
        for (kd.bos.mservice.monitor.ServiceInfo tempServiceInfo : ServiceInfoFactory.get().getServiceList()) {
            if (!tempServiceInfo.isGateWay()) {
                currServiceInfoSet.add(new ServiceInfo(tempServiceInfo.getInstanceId(), tempServiceInfo.getIp(),
                        tempServiceInfo.getRpcPort(), tempServiceInfo.getAppIds()));
            }
        }
        // Example: last {A, B} and current {B, C} fire serviceUp for C and serviceDown for A. B,
        // matched by instance id, fires nothing.
        Set<ServiceInfo> lastServiceInfoSet = allServiceInfoSet;
        allServiceInfoSet = currServiceInfoSet;
        // The new set is published before any event fires. Up events are fired before down events.
        if (isNotify) {
            for (ServiceInfo tempServiceInfo : currServiceInfoSet) {
                if (!lastServiceInfoSet.contains(tempServiceInfo)) {
                    ServiceEventManager.fireServiceEvent(tempServiceInfo, true);
                }
            }
            for (ServiceInfo tempServiceInfo : lastServiceInfoSet) {
                if (!currServiceInfoSet.contains(tempServiceInfo)) {
                    ServiceEventManager.fireServiceEvent(tempServiceInfo, false);
                }
            }
        }
    }

    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        // Returns a copy, so callers can modify the result without touching the shared snapshot.
        return new HashSet<>(allServiceInfoSet);
    }

    public static ServiceInfo getCurrServiceInfo() {
        // Returns null until a sync has seen this instance, and also when the instance is a
        // gateway or absent from the list.
        return getServiceInfoByInstanceId(Instance.getInstanceId());
    }

    public static ServiceInfo getServiceInfoByInstanceId(String instanceId) {
        for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
            if (tempServiceInfo.getInstanceId().equals(instanceId)) {
                return tempServiceInfo;
            }
        }
        return null;
    }

    /**
     * 节点连通性测试：RPC调用ElectorService.ping，返回pong为连通
     */
    public static boolean pingPongTest(String ip, int port, String instanceId) {
        try {
            // Only the exact string "pong" counts as connected. Any exception, including an
            // unreachable node, is logged and returns false.
            return "pong".equals(EndPointInvokeServiceHelper.invoke(ip, port, ElectorService.class.getName(), "ping", new Object[]{instanceId}));
        } catch (Exception e) {
            LOGGER.error("pingPongTest error,instanceId:{}", instanceId, e);
            return false;
        }
    }
}
