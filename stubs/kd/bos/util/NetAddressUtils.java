/*
 * Stand-in for the platform's kd.bos.util.NetAddressUtils: the node's address
 * is the setting `local.ip`, loopback when unset.
 */
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        return System.getProperty("local.ip", InetAddress.getLoopbackAddress().getHostAddress());
    }

    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
