package kd.bos.pigeon.core.store.db.helper;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.store.db.PigeonStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * Creates the queue tables and holds the JDBC code shared by the entity helpers.
 */
public final class QueueTableHelper {

    // H2's AUTO_SERVER must listen on loopback only; set before H2 is first used
    static {
        // The property is set only when it is unset, so an explicit -Dh2.bindAddress takes
        // precedence.
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", InetAddress.getLoopbackAddress().getHostAddress());
        }
    }

    /**
     * {accountId} is replaced on each call with the current request's account id, giving one
     * database file per account under ./data. DB_CLOSE_DELAY=-1 keeps the database open after its
     * last connection closes.
     */
    private static final String DEFAULT_URL = "jdbc:h2:./data/pigeon_{accountId};AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
    /**
     * Upper bound on the number of ids in one IN list in executeByIds.
     */
    private static final int ID_CHUNK = 500;
    /**
     * Lists every column except msg_data, the only CLOB column, so listing queries stay small.
     */
    private static final String LIGHT_COLUMNS =
            "id, vhost, queue_name, region, app_id, instance_id, status, re_consume_time, create_time, update_time, sch_time";
    // insert order: light columns, then msg_data
    private static final String ALL_COLUMNS = LIGHT_COLUMNS + ", msg_data";

    private QueueTableHelper() {
    }

    /**
     * Uses the fixed PigeonStoreDbConfig table names and the current request's account database.
     * IF NOT EXISTS makes repeated calls leave existing tables and rows as they are.
     */
    public static void tableInit() {
        PigeonStoreDbConfig config = new PigeonStoreDbConfig();
        String messageTable = config.getQueueMessageTable();
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            st.execute(createTableSql(messageTable));
            st.execute(createTableSql(config.getQueueTodoMessageTable()));
            // The index matches queryList's filter on vhost and status and its sch_time ordering.
            st.execute("CREATE INDEX IF NOT EXISTS idx_" + messageTable + "_vss ON " + messageTable
                    + " (vhost, status, sch_time)");
        } catch (SQLException e) {
            // Wraps the checked exception, so callers see an init failure as an unchecked error.
            throw new IllegalStateException("pigeon queue table init failed", e);
        }
    }

    /**
     * Both tables share this schema. id has no default, so inserts must supply it.
     */
    private static String createTableSql(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "id BIGINT PRIMARY KEY, vhost VARCHAR(64), queue_name VARCHAR(255), region VARCHAR(64), "
                + "app_id VARCHAR(64), instance_id VARCHAR(128), msg_data CLOB, status VARCHAR(16), "
                + "re_consume_time INT, create_time TIMESTAMP, update_time TIMESTAMP, sch_time TIMESTAMP)";
    }

    // connection to the current account's database
    static Connection getConnection() throws SQLException {
        // The system properties pigeon.db.url, pigeon.db.user and pigeon.db.password override the
        // built-in H2 URL and credentials.
        String url = System.getProperty("pigeon.db.url", DEFAULT_URL);
        // The placeholder needs a RequestContext bound to the thread, for example by
        // PigeonRequestContextUtil.createDbRequestContext. String.replace throws
        // NullPointerException when the account id is null.
        if (url.contains("{accountId}")) {
            url = url.replace("{accountId}", RequestContext.get().getAccountId());
        }
        return DriverManager.getConnection(url, System.getProperty("pigeon.db.user", "sa"),
                System.getProperty("pigeon.db.password", ""));
    }

    // rows of the vhost in one of the statuses, oldest sch_time first, at most size rows
    static <T extends QueueMessageEntity> List<T> queryList(String table, Supplier<T> factory, boolean withMsgData,
            String vhost, int size, String[] statuses, String queueName, List<String> ignoreQueueNames) {
        List<T> result = new ArrayList<>();
        // A non-positive size or no statuses returns an empty list without opening a connection.
        if (size <= 0 || statuses == null || statuses.length == 0) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        // Example: two statuses, a queue name and no ignore list bind vhost, both statuses, the
        // queue name and finally size, in that order.
        StringBuilder sql = new StringBuilder("SELECT ").append(withMsgData ? ALL_COLUMNS : LIGHT_COLUMNS)
                .append(" FROM ").append(table).append(" WHERE vhost = ? AND status IN (")
                .append(marks(statuses.length)).append(')');
        params.add(vhost);
        params.addAll(Arrays.asList(statuses));
        if (queueName != null && !queueName.isEmpty()) {
            sql.append(" AND queue_name = ?");
            params.add(queueName);
        }
        // Queue names in this list are excluded. When queueName is also given, both filters apply.
        if (ignoreQueueNames != null && !ignoreQueueNames.isEmpty()) {
            sql.append(" AND queue_name NOT IN (").append(marks(ignoreQueueNames.size())).append(')');
            params.addAll(ignoreQueueNames);
        }
        // Ordering by sch_time and then id gives a stable oldest-first page. The row limit is
        // bound as the last parameter.
        sql.append(" ORDER BY sch_time, id FETCH FIRST ? ROWS ONLY");
        params.add(size);
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readRow(rs, factory.get(), withMsgData));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("pigeon query failed on " + table, e);
        }
        return result;
    }

    private static <T extends QueueMessageEntity> T readRow(ResultSet rs, T e, boolean withMsgData)
            throws SQLException {
        e.setId(rs.getLong("id"));
        e.setVhost(rs.getString("vhost"));
        e.setQueueName(rs.getString("queue_name"));
        e.setRegion(rs.getString("region"));
        e.setAppId(rs.getString("app_id"));
        e.setInstanceId(rs.getString("instance_id"));
        e.setStatus(rs.getString("status"));
        // getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing count as null.
        int reConsumeTime = rs.getInt("re_consume_time");
        e.setReConsumeTime(rs.wasNull() ? null : reConsumeTime);
        e.setCreateTime(rs.getTimestamp("create_time"));
        e.setUpdateTime(rs.getTimestamp("update_time"));
        e.setSchTime(rs.getTimestamp("sch_time"));
        // msg_data is read only when it was selected. It is absent from the light column list.
        if (withMsgData) {
            e.setMsgData(rs.getString("msg_data"));
        }
        return e;
    }

    // inserts all rows in one batch and one transaction
    static void batchInsert(String table, List<? extends QueueMessageEntity> entityList) {
        if (entityList == null || entityList.isEmpty()) {
            return;
        }
        // The 12 markers match the 11 light columns plus msg_data in ALL_COLUMNS. The binds below
        // follow that order.
        String sql = "INSERT INTO " + table + " (" + ALL_COLUMNS + ") VALUES (" + marks(12) + ")";
        try (Connection conn = getConnection()) {
            // Manual commit makes the whole batch all-or-nothing.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (QueueMessageEntity e : entityList) {
                    // setObject with an explicit type binds SQL NULL for a null id or count,
                    // instead of unboxing it.
                    ps.setObject(1, e.getId(), Types.BIGINT);
                    ps.setString(2, e.getVhost());
                    ps.setString(3, e.getQueueName());
                    ps.setString(4, e.getRegion());
                    ps.setString(5, e.getAppId());
                    ps.setString(6, e.getInstanceId());
                    ps.setString(7, e.getStatus());
                    ps.setObject(8, e.getReConsumeTime(), Types.INTEGER);
                    ps.setTimestamp(9, timestamp(e.getCreateTime()));
                    ps.setTimestamp(10, timestamp(e.getUpdateTime()));
                    ps.setTimestamp(11, timestamp(e.getSchTime()));
                    ps.setString(12, e.getMsgData());
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                // Rolls back before rethrowing, so a partly executed batch leaves no rows. The
                // outer catch then wraps SQLExceptions, while RuntimeExceptions pass through
                // unwrapped.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("pigeon batch insert failed on " + table, e);
        }
    }

    // runs head + "id IN (...)" per chunk of ids, all in one transaction; returns the rows changed
    static int executeByIds(String head, List<Object> headParams, List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return 0;
        }
        // LinkedHashSet drops duplicate ids but keeps first-seen order, so each id is bound once.
        // For example, [5, 7, 5] becomes [5, 7].
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(idList));
        int count = 0;
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Working in chunks of ID_CHUNK ids keeps each IN list bounded. For example, 1001
                // ids run as chunks of 500, 500 and 1.
                for (int from = 0; from < ids.size(); from += ID_CHUNK) {
                    List<Long> chunk = ids.subList(from, Math.min(from + ID_CHUNK, ids.size()));
                    try (PreparedStatement ps = conn.prepareStatement(
                            head + "id IN (" + marks(chunk.size()) + ")")) {
                        // Head parameters take the first indexes, and the ids follow from the
                        // index that bind returns. The head must end ready for the id clause, with
                        // WHERE or AND.
                        int index = bind(ps, headParams);
                        for (Long id : chunk) {
                            ps.setLong(index++, id);
                        }
                        // The returned count is the sum over all chunks.
                        count += ps.executeUpdate();
                    }
                }
                // Commits only after every chunk has succeeded, so a failure in a later chunk also
                // undoes the earlier ones.
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("pigeon update by ids failed: " + head, e);
        }
        return count;
    }

    // runs one update/delete statement; returns the rows changed
    static int executeUpdate(String sql, List<Object> params) {
        // A single statement under the connection's default auto-commit, so no explicit
        // transaction is opened.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("pigeon update failed: " + sql, e);
        }
    }

    // binds params from index 1, returns the next free index
    private static int bind(PreparedStatement ps, List<Object> params) throws SQLException {
        int index = 1;
        for (Object param : params) {
            // Nulls are bound as VARCHAR NULL. This is how null statuses, instance ids, queue
            // names and timestamps from the callers reach the database.
            if (param == null) {
                ps.setNull(index++, Types.VARCHAR);
            } else {
                ps.setObject(index++, param);
            }
        }
        return index;
    }

    /**
     * Builds comma-separated placeholders: marks(3) is "?,?,?", and marks(0) gives no markers at
     * all. Callers check for empty lists before building an IN clause.
     */
    static String marks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    static Timestamp timestamp(Date date) {
        // Converts while preserving null, so a missing date becomes SQL NULL.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
