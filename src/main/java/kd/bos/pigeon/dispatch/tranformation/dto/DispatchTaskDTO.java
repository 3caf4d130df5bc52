/*
 * Carries a payload and id fixed at construction plus settable routing fields. DispatchDataStream
 * routes on queueName and appId and sends only data to the consumer.
 */
package kd.bos.pigeon.dispatch.tranformation.dto;

import java.io.Serializable;

/**
 * 派发任务：数据及其路由信息
 */
public class DispatchTaskDTO<T> implements Serializable {

    private final T data;
    private final Long id;
    private String region;
    private String queueName;
    private String appId;

    public DispatchTaskDTO(T data, Long id) {
        this.data = data;
        this.id = id;
    }

    public T getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Set this and appId before passing the task to DispatchDataStream, which uses them to find
     * the consumers and check deployment.
     */
    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
