/*
 * Stand-in for the platform's kd.bos.util.WebPortUtil: the web port is the
 * setting `server.port` (default 8080). The stand-in platform serves no web
 * requests; PigeonService reads it only for rpc types other than "assembly".
 */
package kd.bos.util;

public class WebPortUtil {

    public static String getServerPort() {
        return System.getProperty("server.port", "8080");
    }

    public static String getWebPort(String serverPort) {
        return serverPort;
    }
}
