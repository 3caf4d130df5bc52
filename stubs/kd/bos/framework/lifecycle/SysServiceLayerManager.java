/*
 * Stand-in for the platform host's service layer (kd.bos.framework.lifecycle.SysServiceLayerManager).
 * Its main is the start of a node: it opens the node's RPC endpoint, starts
 * the platform services (the MQ service, then those registered in
 * META-INF/services/kd.bos.framework.lifecycle.Service, such as PigeonService)
 * and registers the node in the registry folder last, so that other nodes find
 * it only once its services are up; at shutdown it undoes it all.
 */
package kd.bos.framework.lifecycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.init.MQService;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.NetAddressUtils;

public class SysServiceLayerManager {

    private static final Log LOGGER = LogFactory.getLog(SysServiceLayerManager.class);

    private static Service[] services;

    /**
     * @return the platform services, the same instances on each call
     */
    public static synchronized Service[] loadService() {
        if (services == null) {
            List<Service> serviceList = new ArrayList<>();
            serviceList.add(new MQService());
            ServiceLoader.load(Service.class).forEach(serviceList::add);
            services = serviceList.toArray(new Service[0]);
        }
        return services;
    }

    public static void main(String[] args) throws IOException {
        EndPointInvokeServiceHelper.listen(NetAddressUtils.getLocalIpAddress(), Instance.getRpcPort());
        for (Service service : loadService()) {
            LOGGER.info("start " + service.getName());
            service.start();
        }
        ServiceInfoFactory.get().register();
        LOGGER.info("node " + Instance.getInstanceId() + " started at " + NetAddressUtils.getLocalIpAddress() + ":" + Instance.getRpcPort());
        Runtime.getRuntime().addShutdownHook(new Thread(SysServiceLayerManager::shutdown, "shutdown"));
    }

    /**
     * Unregisters the node, stops the services in reverse order and closes the endpoint.
     */
    public static void shutdown() {
        try {
            ServiceInfoFactory.get().unregister();
            Service[] all = loadService();
            for (int i = all.length - 1; i >= 0; i--) {
                if (all[i].isStarted()) {
                    all[i].stop();
                }
            }
            EndPointInvokeServiceHelper.close();
        } catch (IOException e) {
            LOGGER.error("shutdown", e);
        }
    }
}
