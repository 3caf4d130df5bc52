package kd.bos.pigeon;

import static kd.bos.pigeon.TestNodes.runningAccounts;
import static kd.bos.pigeon.TestNodes.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * The master in this JVM, other nodes in child JVMs; two slave slots.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest {

    private static final String[] SETTINGS = {"accounts=account1,account2,account3", "mq.pigeon.elector.slave.number=2"};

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
    void masterSpreadsTheAccountsAveragelyOverItselfAndItsSlaves() throws Exception {
        children.add(TestNodes.startChildNode("slave-1", SETTINGS));
        waitUntil("slave-1 is slave", 20000, () -> slaveAccounts().containsKey("slave-1"));
        assertEquals(Map.of("slave-1", List.of("account1", "account2")), slaveAccounts());
        assertEquals(List.of("account3"), runningAccounts());

        // a third node: each slave listed once, one account each
        children.add(TestNodes.startChildNode("slave-2", SETTINGS));
        waitUntil("slave-2 is slave", 20000, () -> slaveAccounts().containsKey("slave-2"));
        assertEquals(2, ElectorManager.getCopySlaveNodeSet().size());
        assertEquals(List.of(1, 1), slaveAccounts().values().stream().map(List::size).toList());
        assertEquals(1, runningAccounts().size());
    }

    @Test
    @Order(2)
    void nodesUpAndDownChangeTheSlavesOnlyWhenASlaveGoes() throws Exception {
        // no slot free: node-c stays candidate
        Map<String, List<String>> slaves = slaveAccounts();
        Process candidate = TestNodes.startChildNode("node-c", SETTINGS);
        children.add(candidate);
        waitUntil("node-c seen up", 20000, () -> ServiceInfoManager.getServiceInfoByInstanceId("node-c") != null);
        Thread.sleep(1000);
        assertEquals(slaves, slaveAccounts());

        // a candidate down changes nothing
        candidate.destroy();
        waitUntil("node-c seen down", 20000, () -> ServiceInfoManager.getServiceInfoByInstanceId("node-c") == null);
        Thread.sleep(1000);
        assertEquals(slaves, slaveAccounts());

        // a slave down: the master and the other slave share the accounts
        children.get(0).destroy();
        waitUntil("slave-1 gone", 20000, () -> slaveAccounts().keySet().equals(Set.of("slave-2")));
        assertEquals(1, ElectorManager.getCopySlaveNodeSet().size());
        assertEquals(List.of("account1", "account2"), slaveAccounts().get("slave-2"));
        waitUntil("master runs account3", 20000, () -> runningAccounts().equals(List.of("account3")));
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
