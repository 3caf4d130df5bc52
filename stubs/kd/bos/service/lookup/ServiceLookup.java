/*
 * Stand-in for the platform's kd.bos.service.lookup.ServiceLookup: an app is
 * deployed when some live node serves it; a node without app ids serves all.
 */
package kd.bos.service.lookup;

import java.util.Arrays;

import kd.bos.mservice.ServiceInfoFactory;

public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        return ServiceInfoFactory.get().getServiceList().stream()
                .anyMatch(serviceInfo -> serviceInfo.getAppIds() == null || Arrays.asList(serviceInfo.getAppIds()).contains(appId));
    }
}
