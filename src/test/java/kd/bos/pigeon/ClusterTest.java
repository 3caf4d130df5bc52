package kd.bos.pigeon;

import static kd.bos.pigeon.TestNodes.runningAccounts;
import static kd.bos.pigeon.TestNodes.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorNode;

/**
 * The master in this JVM, other nodes in child JVMs; one slave slot.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest {

    private static final String[] SETTINGS = {"accounts=account1,account2,account3", "mq.pigeon.elector.slave.number=1"};

    private static final List<Process> children = new ArrayList<>();

    @BeforeAll
    static void startMaster() throws Exception {
        TestNodes.startNode(SETTINGS);
        waitUntil("master", 20000, ElectorManager::isMasterNode);
    }

    @AfterAll
    static void stopChildren() {
        children.forEach(Process::destroy);
    }

    @Test
    @Order(1)
    void masterSpreadsTheAccountsAveragelyOverItselfAndItsSlave() throws Exception {
        children.add(TestNodes.startChildNode("slave-1", SETTINGS));
        waitUntil("slave-1 is slave", 20000, () -> slaveAccounts().containsKey("slave-1"));
        assertEquals(Map.of("slave-1", List.of("account1", "account2")), slaveAccounts());
        assertEquals(List.of("account3"), runningAccounts());
    }

    @Test
    @Order(2)
    void nodesUpAndDownChangeTheSlavesOnlyWhenASlaveGoes() throws Exception {
        // no slot free: node-c stays candidate
        Process candidate = TestNodes.startChildNode("node-c", SETTINGS);
        children.add(candidate);
        waitUntil("node-c seen up", 20000, () -> ServiceInfoManager.getServiceInfoByInstanceId("node-c") != null);
        Thread.sleep(1000);
        assertEquals(Map.of("slave-1", List.of("account1", "account2")), slaveAccounts());

        // a candidate down changes nothing
        candidate.destroy();
        waitUntil("node-c seen down", 20000, () -> ServiceInfoManager.getServiceInfoByInstanceId("node-c") == null);
        Thread.sleep(1000);
        assertEquals(Map.of("slave-1", List.of("account1", "account2")), slaveAccounts());

        // the slave down: its accounts go back to the master
        children.get(0).destroy();
        waitUntil("master runs all accounts", 20000, () -> slaveAccounts().isEmpty()
                && runningAccounts().equals(List.of("account1", "account2", "account3")));
    }

    /**
     * @return the master's slaves and the accounts given to each
     */
    private static Map<String, List<String>> slaveAccounts() {
        Map<String, List<String>> slaveAccounts = new TreeMap<>();
        for (ElectorNode slaveNode : ElectorManager.getCopySlaveNodeSet()) {
            List<String> accountIds = new ArrayList<>();
            if (slaveNode.getTenantId2accountListMap() != null) {
                slaveNode.getTenantId2accountListMap().values().forEach(list -> list.stream().map(Account::getAccountId).forEach(accountIds::add));
            }
            accountIds.sort(null);
            slaveAccounts.put(slaveNode.getServiceInfo().getInstanceId(), accountIds);
        }
        return slaveAccounts;
    }
}
