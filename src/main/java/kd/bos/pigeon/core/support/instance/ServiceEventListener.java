/*
 * Callback pair that ServiceEventManager invokes when a service instance appears or disappears.
 */
package kd.bos.pigeon.core.support.instance;

/**
 * 服务节点上下线监听
 */
public interface ServiceEventListener {

    void serviceUp(ServiceInfo serviceInfo);

    void serviceDown(ServiceInfo serviceInfo);
}
