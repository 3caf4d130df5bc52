/*
 * Stand-in for the platform's kd.bos.mservice.config.MserviceAssemblyConfig:
 * the stand-in platform assembles its micro services in one process and calls
 * other nodes over its own socket endpoint, so the rpc type is "assembly"
 * (port: `monitor.custom.rpc.port`, else `dubbo.protocol.port`, else 20880).
 */
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {

    public static String getMserviceRpcType() {
        return "assembly";
    }
}
