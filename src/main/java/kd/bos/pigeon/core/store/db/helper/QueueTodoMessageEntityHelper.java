package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;

/**
 * JDBC access to the todo table (messages of queues without a route).
 */
public final class QueueTodoMessageEntityHelper {

    private QueueTodoMessageEntityHelper() {
    }

    // distinct (app_id, queue_name) of the vhost's todo rows
    public static Set<PigeonNoRouteQueueNameWrapper> queryDistanctQueueName(String vhost,
            IStoreDbConfig storeDbConfig) {
        // The HashSet, together with the wrapper's value equality, keeps one entry per queue.
        // DISTINCT already removes duplicates on the database side.
        Set<PigeonNoRouteQueueNameWrapper> result = new HashSet<>();
        String sql = "SELECT DISTINCT app_id, queue_name FROM " + storeDbConfig.getQueueTodoMessageTable()
                + " WHERE vhost = ?";
        try (Connection conn = QueueTableHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, vhost);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // bizType comes from the config rather than the row, so every wrapper carries
                    // the config's business type.
                    result.add(new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType(), rs.getString("app_id"),
                            rs.getString("queue_name")));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("pigeon query failed on " + storeDbConfig.getQueueTodoMessageTable(), e);
        }
        return result;
    }

    public static List<QueueTodoMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig,
            int size, String[] statuses, String queueName) {
        // Rows always come with msg_data. A null or empty queueName matches every queue of the
        // vhost.
        return QueueTableHelper.queryList(storeDbConfig.getQueueTodoMessageTable(), QueueTodoMessageEntity::new,
                true, vhost, size, statuses, queueName, null);
    }

    // deletes the vhost's todo rows created before beforeDate (only that queue when queueName is given)
    public static int deleteList(String vhost, IStoreDbConfig storeDbConfig, Date beforeDate, String queueName) {
        // The strict less-than keeps rows created exactly at beforeDate. Rows with a NULL
        // create_time never match.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(storeDbConfig.getQueueTodoMessageTable())
                .append(" WHERE vhost = ? AND create_time < ?");
        List<Object> params = new ArrayList<>();
        params.add(vhost);
        // A null beforeDate binds NULL. Since create_time < NULL matches no row, nothing is
        // deleted.
        params.add(QueueTableHelper.timestamp(beforeDate));
        if (queueName != null && !queueName.isEmpty()) {
            sql.append(" AND queue_name = ?");
            params.add(queueName);
        }
        return QueueTableHelper.executeUpdate(sql.toString(), params);
    }

    /**
     * Not scoped by vhost, so every listed id is deleted. The empty head parameter list makes the
     * id placeholders start at index 1.
     */
    public static int deleteList(IStoreDbConfig storeDbConfig, List<Long> idList) {
        return QueueTableHelper.executeByIds(
                "DELETE FROM " + storeDbConfig.getQueueTodoMessageTable() + " WHERE ", new ArrayList<>(), idList);
    }

    public static void batchInsert(IStoreDbConfig storeDbConfig, List<QueueTodoMessageEntity> entityList) {
        // Ids must be set on each entity beforehand. An empty or null list does nothing.
        QueueTableHelper.batchInsert(storeDbConfig.getQueueTodoMessageTable(), entityList);
    }
}
