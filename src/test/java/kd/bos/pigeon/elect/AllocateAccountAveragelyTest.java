package kd.bos.pigeon.elect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

class AllocateAccountAveragelyTest {

    private final AllocateAccountAveragely strategy = new AllocateAccountAveragely();

    @Test
    void remainderGoesOneEachToTheFirstNodes() {
        ElectorNode master = node("master");
        Set<ElectorNode> slaves = new LinkedHashSet<>(List.of(node("s1"), node("s2")));
        strategy.allocate(accounts("a1", "a2", "a3", "a4", "a5"), null, Set.of(), master, slaves);
        List<ElectorNode> slaveList = new ArrayList<>(slaves);
        assertEquals(List.of("a1", "a2"), accountIds(slaveList.get(0)));
        assertEquals(List.of("a3", "a4"), accountIds(slaveList.get(1)));
        assertEquals(List.of("a5"), accountIds(master));
        assertEquals(slaves, ElectorManager.getCopySlaveNodeSet());
    }

    @Test
    void singleAccountOrNoSlaveGoesAllToTheMaster() {
        ElectorNode master = node("master");
        ElectorNode slave = node("s1");
        strategy.allocate(accounts("a1"), null, Set.of(), master, new LinkedHashSet<>(List.of(slave)));
        assertEquals(List.of("a1"), accountIds(master));
        assertNull(slave.getTenantId2accountListMap());

        strategy.allocate(accounts("a1", "a2"), null, Set.of(), master, new LinkedHashSet<>());
        assertEquals(List.of("a1", "a2"), accountIds(master));
    }

    @Test
    void whitelistKeepsOnlyItsAccounts() {
        System.setProperty("mq.pigeon.elector.white.accountids", "a2;a3");
        try {
            ElectorNode master = node("master");
            ElectorNode slave = node("s1");
            strategy.allocate(accounts("a1", "a2", "a3", "a4"), null, Set.of(), master, new LinkedHashSet<>(List.of(slave)));
            assertEquals(List.of("a2"), accountIds(slave));
            assertEquals(List.of("a3"), accountIds(master));
        } finally {
            System.clearProperty("mq.pigeon.elector.white.accountids");
        }
    }

    private static ElectorNode node(String instanceId) {
        ElectorNode node = new ElectorNode();
        node.setServiceInfo(new ServiceInfo(instanceId, "localhost", 0, null));
        return node;
    }

    private static List<Account> accounts(String... accountIds) {
        List<Account> accounts = new ArrayList<>();
        for (String accountId : accountIds) {
            accounts.add(new Account("t1", accountId));
        }
        return accounts;
    }

    private static List<String> accountIds(ElectorNode node) {
        return node.getTenantId2accountListMap().values().stream().flatMap(List::stream)
                .map(Account::getAccountId).sorted().collect(Collectors.toList());
    }
}
