/*
 * Carries one message's scheduling data from the store to a consuming node. It is a mutable
 * Serializable bean with getters and setters only, so it can be sent across to the consuming node.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 派发给消费节点的消息
 */
public class PigeonMessageDTO implements Serializable {

    /**
     * Row id of the message. It is boxed, so it stays null until set.
     */
    private Long id;
    private String region;
    private String appId;
    private String queueName;
    /**
     * The setter keeps the given Date reference and does not copy it.
     */
    private Date schTime;
    private String status;
    /**
     * Names the table that holds the message row. No other field says which table the row is
     * stored in.
     */
    private String messageTable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessageTable() {
        return messageTable;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }
}
