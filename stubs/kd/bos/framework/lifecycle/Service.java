/*
 * Stand-in for the platform's kd.bos.framework.lifecycle.Service: a platform
 * service started and stopped with the node.
 */
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
