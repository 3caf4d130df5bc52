/*
 * Stand-in for the platform's kd.bos.mservice.monitor.ServiceInfo: a node as
 * the platform's monitor sees it.
 */
package kd.bos.mservice.monitor;

public class ServiceInfo {

    private final String instanceId;
    private final String ip;
    private final int rpcPort;
    private final String[] appIds;
    private final boolean gateWay;

    public ServiceInfo(String instanceId, String ip, int rpcPort, String[] appIds, boolean gateWay) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.appIds = appIds;
        this.gateWay = gateWay;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public String[] getAppIds() {
        return appIds;
    }

    public boolean isGateWay() {
        return gateWay;
    }
}
