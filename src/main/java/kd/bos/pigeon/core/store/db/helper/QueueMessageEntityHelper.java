/*
 * Static access to the general queue message table named by an IStoreDbConfig, with the JDBC work
 * delegated to QueueTableHelper. Queries return one vhost's rows in the given statuses, with or
 * without msg_data. The two updateList overloads change status either by id list or for all of one
 * instance's rows in a vhost. Deletes go by id list. Each call opens its own connection, so no
 * transaction spans two calls.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * JDBC access to the general queue message table.
 */
public final class QueueMessageEntityHelper {

    private QueueMessageEntityHelper() {
    }

    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int size,
            String[] statuses) {
        // A null queue name and a null ignore list mean no queue filter.
        return queryList(vhost, storeDbConfig, size, statuses, null, null);
    }

    // light query: msg_data is not loaded
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int size,
            String[] statuses, String queueName, List<String> ignoreQueueNameList) {
        // Passing withMsgData false selects the light column set, so msgData stays null on the
        // returned entities.
        return QueueTableHelper.queryList(storeDbConfig.getQueueMessageTable(), QueueMessageEntity::new, false,
                vhost, size, statuses, queueName, ignoreQueueNameList);
    }

    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, int size,
            String[] statuses, String queueName) {
        // Loads msg_data and applies no ignore list. A null or empty queueName matches every queue
        // of the vhost.
        return QueueTableHelper.queryList(storeDbConfig.getQueueMessageTable(), QueueMessageEntity::new, true,
                vhost, size, statuses, queueName, null);
    }

    // sets the status of these ids; with fromStatuses only rows currently in one of them
    public static int updateList(IStoreDbConfig storeDbConfig, List<Long> idList, String toStatus,
            String[] fromStatuses, String instanceId) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(storeDbConfig.getQueueMessageTable())
                .append(" SET status = ?, update_time = ?");
        params.add(toStatus);
        params.add(new Timestamp(System.currentTimeMillis()));
        // A null instanceId leaves instance_id unchanged, so ownership is set only when an id is
        // given.
        if (instanceId != null) {
            sql.append(", instance_id = ?");
            params.add(instanceId);
        }
        sql.append(" WHERE ");
        // Without fromStatuses the update hits every listed id whatever its status. The trailing
        // AND is completed by the id clause that executeByIds appends.
        if (fromStatuses != null && fromStatuses.length > 0) {
            sql.append("status IN (").append(QueueTableHelper.marks(fromStatuses.length)).append(") AND ");
            params.addAll(Arrays.asList(fromStatuses));
        }
        // Example with an instanceId, two fromStatuses and 1200 ids: this runs three statements of
        // 500, 500 and 200 ids. Each binds status, time, instance id, the two statuses and then
        // the ids. The summed row count is returned, and all three commit together. This variant
        // is not restricted to a vhost.
        return QueueTableHelper.executeByIds(sql.toString(), params, idList);
    }

    // resets the vhost's rows held by the instance in one of fromStatuses
    public static int updateList(String vhost, IStoreDbConfig storeDbConfig, String toStatus, String[] fromStatuses,
            String instanceId) {
        // An empty status list returns 0 without touching the table, rather than resetting every
        // row of the instance.
        if (fromStatuses == null || fromStatuses.length == 0) {
            return 0;
        }
        String sql = "UPDATE " + storeDbConfig.getQueueMessageTable() + " SET status = ?, update_time = ?"
                + " WHERE vhost = ? AND instance_id = ? AND status IN (" + QueueTableHelper.marks(fromStatuses.length)
                + ")";
        List<Object> params = new ArrayList<>();
        params.add(toStatus);
        params.add(new Timestamp(System.currentTimeMillis()));
        params.add(vhost);
        params.add(instanceId);
        params.addAll(Arrays.asList(fromStatuses));
        return QueueTableHelper.executeUpdate(sql, params);
    }

    public static int deleteIdList(String vhost, IStoreDbConfig storeDbConfig, List<Long> idList) {
        List<Object> params = new ArrayList<>();
        params.add(vhost);
        // Restricted to the vhost, so listed ids from another vhost stay in place. Duplicate ids
        // are removed before deleting.
        return QueueTableHelper.executeByIds(
                "DELETE FROM " + storeDbConfig.getQueueMessageTable() + " WHERE vhost = ? AND ", params, idList);
    }

    public static int deleteList(String vhost, IStoreDbConfig storeDbConfig, List<Long> idList) {
        // Behaves exactly like deleteIdList.
        return deleteIdList(vhost, storeDbConfig, idList);
    }

    public static void batchInsert(IStoreDbConfig storeDbConfig, List<QueueMessageEntity> entityList) {
        // Ids must already be set on each entity. A null or empty list inserts nothing.
        QueueTableHelper.batchInsert(storeDbConfig.getQueueMessageTable(), entityList);
    }
}
