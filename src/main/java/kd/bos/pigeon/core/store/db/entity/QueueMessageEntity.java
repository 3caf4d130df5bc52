package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * One row of the general queue message table.
 */
public class QueueMessageEntity {

    /**
     * Primary key with no default in the schema. batchInsert writes it as given, so the caller
     * must assign a unique id before inserting.
     */
    private Long id;
    /**
     * Every query, and the vhost-scoped updates and deletes, filter on this column.
     */
    private String vhost;
    private String queueName;
    private String region;
    private String appId;
    /**
     * The instance that holds the row. One updateList overload sets it, and the other matches on
     * it when resetting rows.
     */
    private String instanceId;
    /**
     * Message body, stored as CLOB. The light queries skip this column and leave it null.
     */
    private String msgData;
    /**
     * Holds a status string such as MessageStatus.getDesc(). The column allows 16 characters.
     */
    private String status;
    /**
     * This is null, not 0, when the column is NULL, because readRow checks wasNull.
     */
    private Integer reConsumeTime;
    private Date createTime;
    private Date updateTime;
    /**
     * Queries return rows ordered by this time, oldest first, with id breaking ties.
     */
    private Date schTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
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

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getReConsumeTime() {
        return reConsumeTime;
    }

    public void setReConsumeTime(Integer reConsumeTime) {
        this.reConsumeTime = reConsumeTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }
}
