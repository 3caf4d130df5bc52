/*
 * Serializable snapshot of one service instance's instance id, address, RPC port and app ids,
 * built by ServiceInfoManager from the platform's service list. Identity is the instance id alone,
 * which is how the manager's set comparison detects instances coming and going.
 */
package kd.bos.pigeon.core.support.instance;

import java.io.Serializable;
import java.util.Arrays;

/**
 * pigeon视角的服务节点，按实例id区分
 */
public class ServiceInfo implements Serializable {

    private final String instanceId;
    private final String ip;
    private final int rpcPort;
    /**
     * The array is stored and returned without copying, so changes made through it show in this
     * object.
     */
    private final String[] appIds;

    public ServiceInfo(String instanceId, String ip, int rpcPort, String[] appIds) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.appIds = appIds;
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

    @Override
    public boolean equals(Object o) {
        // Only instanceId counts. An instance whose ip or port changes still equals its old entry,
        // so no up or down event fires for it.
        return o instanceof ServiceInfo && instanceId.equals(((ServiceInfo) o).instanceId);
    }

    @Override
    public int hashCode() {
        return instanceId.hashCode();
    }

    @Override
    public String toString() {
        return "ServiceInfo{instanceId='" + instanceId + "', ip='" + ip + "', rpcPort=" + rpcPort + ", appIds=" + Arrays.toString(appIds) + '}';
    }
}
