package kd.bos.pigeon;

import static kd.bos.pigeon.TestNodes.putMessage;
import static kd.bos.pigeon.TestNodes.query;
import static kd.bos.pigeon.TestNodes.runningAccounts;
import static kd.bos.pigeon.TestNodes.sql;
import static kd.bos.pigeon.TestNodes.status;
import static kd.bos.pigeon.TestNodes.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.instance.Instance;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorService;

/**
 * The jobs of one node, started in this JVM as the start does, with two accounts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeJobsTest {

    private static final String[] SETTINGS = {"accounts=account1,account2", "mq.consumer.queues=demo.queue,big.queue",
            "mq.consumer.concurrency=16", "mq.pigeon.task.generalmessage.interval=500",
            "mq.pigeon.task.generalmessage.cachemsg.size=20", "mq.pigeon.task.generalmessage.load.size=50",
            "mq.pigeon.task.clearmessage.interval=1000"};

    private static final List<String> ALL_ACCOUNTS = List.of("account1", "account2");

    @BeforeEach
    void startNode() throws Exception {
        TestNodes.startNode(SETTINGS);
        waitUntil("master running both accounts", 20000, () -> ElectorManager.isMasterNode() && runningAccounts().equals(ALL_ACCOUNTS));
    }

    @Test
    @Order(1)
    void startElectsMasterAndRunsTheAccounts() {
        assertTrue(ElectorManager.isMasterNode());
        assertEquals(ALL_ACCOUNTS, runningAccounts());
        assertEquals(List.of("0"), query("account2", "SELECT COUNT(*) FROM t_pigeon_queue_todomessage"));
    }

    @Test
    @Order(2)
    void pingAnswersPongOnlyForThisStartedNode() {
        ServiceInfo self = ServiceInfoManager.getCurrServiceInfo();
        assertTrue(ServiceInfoManager.pingPongTest(self.getIp(), self.getRpcPort(), Instance.getInstanceId()));
        assertEquals("error", ElectorService.ping("node-elsewhere"));
        Service mqService = SysServiceLayerManager.loadService()[0];
        mqService.stop();
        try {
            assertEquals("error", ElectorService.ping(Instance.getInstanceId()));
        } finally {
            mqService.start();
        }
    }

    @Test
    @Order(3)
    void runEnvRunsExactlyTheGivenAccountsAndCancelStopsThem() throws Exception {
        DispatchExecutionEnvironmentManager.runEnv(List.of(AccountUtils.getAccountById("account1")));
        assertEquals(List.of("account1"), runningAccounts());
        DispatchExecutionEnvironmentManager.destoryEnv();
        assertEquals(List.of(), runningAccounts());

        putMessage("account1", 601, "demo.queue", "READY", 0);
        putMessage("account2", 602, "demo.queue", "READY", 0);
        // longer than an idle loader sleeps
        Thread.sleep(11000);
        assertEquals("READY", status("account1", 601));
        assertEquals("READY", status("account2", 602));

        DispatchExecutionEnvironmentManager.runEnv(AccountUtils.getAllAccountsOfCurrentEnv());
        assertEquals(ALL_ACCOUNTS, runningAccounts());
        waitUntil("both dispatched", 10000, () -> "SUCCESS".equals(status("account1", 601)) && "SUCCESS".equals(status("account2", 602)));
    }

    @Test
    @Order(4)
    void dispatchSendsDueMessagesAtMostTenPerQueueARound() throws Exception {
        // in one statement, so that a round sees all of them
        sql("account1", "INSERT INTO t_pigeon_queue_message (id, vhost, queue_name, status, create_time, sch_time) SELECT X, 'pigeon', "
                + "'demo.queue', CASE WHEN X = 712 THEN 'RETRY' ELSE 'READY' END, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP FROM SYSTEM_RANGE(701, 712)");
        putMessage("account1", 713, "demo.queue", "READY", 3600);
        PigeonRequestContextUtil.createDbRequestContext("tenant1", "account1");
        PigeonSchService.get("pigeon").notifyToLoadMsg();

        waitUntil("12 due messages consumed", 10000, () -> query("account1",
                "SELECT COUNT(*) FROM t_pigeon_queue_message WHERE id BETWEEN 701 AND 712 AND status = 'SUCCESS'").equals(List.of("12")));
        assertEquals("READY", status("account1", 713));
        List<Long> times = query("account1", "SELECT update_time FROM t_pigeon_queue_message WHERE id BETWEEN 701 AND 712 ORDER BY update_time")
                .stream().map(time -> Timestamp.valueOf(time).getTime()).collect(Collectors.toList());
        // ten in the first round, the other two a round (500 ms) later
        assertTrue(times.get(10) - times.get(9) > 300, "second round " + times);
        assertTrue(times.get(9) - times.get(0) < 300, "first round " + times);
    }

    @Test
    @Order(5)
    void queueWithoutConsumerMovesToTodoAndBackWhenOneAppears() throws Exception {
        putMessage("account2", 801, "other.queue", "READY", 0);
        putMessage("account2", 802, "other.queue", "READY", 0);
        waitUntil("moved to todo", 20000, () -> status("account2", 801) == null && query("account2",
                "SELECT id FROM t_pigeon_queue_todomessage WHERE queue_name = 'other.queue' ORDER BY id").equals(List.of("801", "802")));
        assertTrue(taskContext("account1").getNoRouteQueueNameSet().contains("other.queue"));

        // a consumer of other.queue appears
        Service mqService = SysServiceLayerManager.loadService()[0];
        mqService.stop();
        System.setProperty("mq.consumer.queues", "demo.queue,big.queue,other.queue");
        mqService.start();
        waitUntil("moved back and consumed", 10000, () -> "SUCCESS".equals(status("account2", 801)) && "SUCCESS".equals(status("account2", 802)));
        assertEquals(List.of("0"), query("account2", "SELECT COUNT(*) FROM t_pigeon_queue_todomessage"));
        assertFalse(taskContext("account2").getNoRouteQueueNameSet().contains("other.queue"));
    }

    @Test
    @Order(6)
    void bigQueueGetsItsOwnTaskUntilEmpty() throws Exception {
        sql("account2", "INSERT INTO t_pigeon_queue_message (id, vhost, queue_name, status, create_time, sch_time) "
                + "SELECT 900000 + X, 'pigeon', 'big.queue', 'READY', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP FROM SYSTEM_RANGE(1, 300)");
        TaskContext taskContext = taskContext("account2");
        waitUntil("BigMessageTask started", 20000, () -> taskContext.getBigQueueNameSet().contains("big.queue"));
        waitUntil("big queue consumed and its task removed", 60000, () -> !taskContext.getBigQueueNameSet().contains("big.queue")
                && query("account2", "SELECT COUNT(*) FROM t_pigeon_queue_message WHERE queue_name = 'big.queue' AND status <> 'SUCCESS'").equals(List.of("0")));
    }

    @Test
    @Order(7)
    void clearDeletesOldFinishedAndTodoMessagesOnly() throws Exception {
        putMessage("account1", 1001, "clear.queue", "SUCCESS", -2 * 86400);
        putMessage("account1", 1002, "clear.queue", "DISCARD", -2 * 86400);
        putMessage("account1", 1003, "clear.queue", "FAILED", -2 * 86400);
        putMessage("account1", 1004, "clear.queue", "SUCCESS", 0);
        putMessage("account1", 1005, "clear.queue", "PROCESSING", -2 * 86400);
        sql("account1", "INSERT INTO t_pigeon_queue_todomessage (id, vhost, queue_name, status, create_time, sch_time) VALUES "
                + "(1006, 'pigeon', 'todo.queue', 'READY', DATEADD(DAY, -2, CURRENT_TIMESTAMP), CURRENT_TIMESTAMP), "
                + "(1007, 'pigeon', 'todo.queue', 'READY', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        waitUntil("old messages cleared", 10000, () -> query("account1",
                "SELECT id FROM t_pigeon_queue_message WHERE queue_name = 'clear.queue' ORDER BY id").equals(List.of("1004", "1005"))
                && query("account1", "SELECT id FROM t_pigeon_queue_todomessage").equals(List.of("1007")));
    }

    @Test
    @Order(8)
    void accountStartResetsMessagesHeldByGoneNodes() throws Exception {
        sql("account1", "INSERT INTO t_pigeon_queue_message (id, vhost, queue_name, instance_id, status, create_time, sch_time) VALUES "
                + "(1101, 'pigeon', 'demo.queue', 'node-gone', 'PROCESSING', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP), "
                + "(1102, 'pigeon', 'demo.queue', '" + Instance.getInstanceId() + "', 'PROCESSING', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        // a full batch held by this live node comes after them
        sql("account1", "INSERT INTO t_pigeon_queue_message (id, vhost, queue_name, instance_id, status, create_time, sch_time) SELECT X, 'pigeon', "
                + "'demo.queue', '" + Instance.getInstanceId() + "', 'PROCESSING', CURRENT_TIMESTAMP, DATEADD(SECOND, 1, CURRENT_TIMESTAMP) FROM SYSTEM_RANGE(20001, 25000)");
        DispatchExecutionEnvironmentManager.destoryEnv();
        DispatchExecutionEnvironmentManager.runEnv(AccountUtils.getAllAccountsOfCurrentEnv());
        waitUntil("message of the gone node reset and consumed", 10000, () -> "SUCCESS".equals(status("account1", 1101)));
        assertEquals("PROCESSING", status("account1", 1102));
        waitUntil("reset task done", 10000, () -> taskContext("account1").getOtherTasks().stream().noneMatch(ErrorStatusResetMessageTask.class::isInstance));
    }

    @Test
    @Order(9)
    void losingMasterStopsTheAccounts() {
        ElectFactory.getElector("pigeon_elector_").close();
        assertEquals(List.of(), runningAccounts());
    }

    private static TaskContext taskContext(String accountId) {
        return PigeonSchService.get("pigeon").getServiceContext().getTaskContexts().get(accountId);
    }
}
