/*
 * Stand-in for the platform's kd.bos.instance.Instance: what this node is,
 * from settings. `instance.id` (default node-<rpc port>), `appsplit`
 * (default false), `appIds` (comma separated, unset by default),
 * `standalone.web.node` (default false). The RPC port is the one PigeonService
 * checks for the "assembly" rpc type.
 */
package kd.bos.instance;

public class Instance {

    public static int getRpcPort() {
        return Integer.parseInt(System.getProperty("monitor.custom.rpc.port", System.getProperty("dubbo.protocol.port", "20880")));
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "node-" + getRpcPort());
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appsplit");
    }

    /**
     * @return the apps deployed on this node, null when the setting is absent
     */
    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds");
        return appIds == null ? null : appIds.split(",");
    }

    public static boolean isStandaloneWebNode() {
        return Boolean.getBoolean("standalone.web.node");
    }
}
