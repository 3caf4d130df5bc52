/*
 * Immutable key for a queue that has no service route, identified by business type, app id and
 * queue name. equals and hashCode use all three fields, so equal instances collapse in hash sets
 * such as the one built by QueueTodoMessageEntityHelper.queryDistanctQueueName.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * 无服务路由的队列
 */
public class PigeonNoRouteQueueNameWrapper implements Serializable {

    private final String bizType;
    private final String appId;
    private final String queueName;

    public PigeonNoRouteQueueNameWrapper(String bizType, String appId, String queueName) {
        this.bizType = bizType;
        this.appId = appId;
        this.queueName = queueName;
    }

    public String getBizType() {
        return bizType;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the queueName field under a different getter name.
     */
    public String getQueueRealName() {
        return queueName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Null fields compare equal through Objects.equals.
        if (!(o instanceof PigeonNoRouteQueueNameWrapper)) {
            return false;
        }
        PigeonNoRouteQueueNameWrapper that = (PigeonNoRouteQueueNameWrapper) o;
        return Objects.equals(bizType, that.bizType) && Objects.equals(appId, that.appId) && Objects.equals(queueName, that.queueName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bizType, appId, queueName);
    }
}
