package kd.bos.pigeon.core.store.db.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.PigeonStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

class QueueMessageEntityHelperTest {

    private static final IStoreDbConfig CONFIG = new PigeonStoreDbConfig();
    private static final String[] READY = {"READY", "RETRY"};

    @BeforeAll
    static void createTables() {
        System.setProperty("pigeon.db.url", "jdbc:h2:mem:{accountId};DB_CLOSE_DELAY=-1");
        PigeonRequestContextUtil.createDbRequestContext("t1", "helper_test");
        QueueTableHelper.tableInit();
        List<QueueMessageEntity> entities = new ArrayList<>();
        long now = System.currentTimeMillis();
        // id, vhost, queue, status, sch time offset
        Object[][] rows = {{1L, "pigeon", "q1", "READY", 3000}, {2L, "pigeon", "q1", "RETRY", 1000}, {3L, "pigeon", "q2", "READY", 2000},
                {4L, "pigeon", "q1", "SUCCESS", 0}, {5L, "other", "q1", "READY", 0}, {6L, "pigeon", "q3", "READY", 4000}};
        for (Object[] row : rows) {
            QueueMessageEntity entity = new QueueMessageEntity();
            entity.setId((Long) row[0]);
            entity.setVhost((String) row[1]);
            entity.setQueueName((String) row[2]);
            entity.setStatus((String) row[3]);
            entity.setSchTime(new Date(now + (Integer) row[4]));
            entities.add(entity);
        }
        QueueMessageEntityHelper.batchInsert(CONFIG, entities);
    }

    @Test
    void queryListFiltersByVhostStatusQueueAndIgnoreListOldestFirst() {
        assertEquals(List.of(2L, 3L, 1L, 6L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 10, READY, "", null)));
        assertEquals(List.of(2L, 3L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 2, READY, null, null)));
        assertEquals(List.of(2L, 1L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 10, READY, "q1", null)));
        assertEquals(List.of(2L, 1L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 10, READY, "", List.of("q2", "q3"))));
        assertEquals(List.of(4L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 10, new String[]{"SUCCESS"})));
    }

    @Test
    void updateListTakesAMessageOnlyOnceFromTheGivenStatuses() {
        PigeonRequestContextUtil.createDbRequestContext("t1", "helper_test_update");
        QueueTableHelper.tableInit();
        QueueMessageEntity entity = new QueueMessageEntity();
        entity.setId(1L);
        entity.setVhost("pigeon");
        entity.setStatus("READY");
        QueueMessageEntityHelper.batchInsert(CONFIG, List.of(entity));

        assertEquals(0, QueueMessageEntityHelper.updateList(CONFIG, List.of(), "PROCESSING", READY, "n1"));
        assertEquals(1, QueueMessageEntityHelper.updateList(CONFIG, List.of(1L), "PROCESSING", READY, "n1"));
        assertEquals(0, QueueMessageEntityHelper.updateList(CONFIG, List.of(1L), "PROCESSING", READY, "n2"));
        // reset by vhost touches only the rows of the given instance
        assertEquals(0, QueueMessageEntityHelper.updateList("pigeon", CONFIG, "READY", new String[]{"PROCESSING"}, "n2"));
        assertEquals(1, QueueMessageEntityHelper.updateList("pigeon", CONFIG, "READY", new String[]{"PROCESSING"}, "n1"));
        assertEquals(List.of(1L), ids(QueueMessageEntityHelper.queryList("pigeon", CONFIG, 10, READY)));
    }

    private static List<Long> ids(List<QueueMessageEntity> entities) {
        return entities.stream().map(QueueMessageEntity::getId).collect(Collectors.toList());
    }
}
