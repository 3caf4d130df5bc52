/*
 * Stand-in for the platform's kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth:
 * a registered live node is NORMAL, any other DOWN.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {

    public static int getHealth(String instanceId) {
        boolean alive = ServiceInfoFactory.get().getServiceList().stream()
                .anyMatch(serviceInfo -> serviceInfo.getInstanceId().equals(instanceId));
        return (alive ? HealthLevel.NORMAL : HealthLevel.DOWN).ordinal();
    }
}
