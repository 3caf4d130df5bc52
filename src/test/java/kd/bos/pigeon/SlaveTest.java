package kd.bos.pigeon;

import static kd.bos.pigeon.TestNodes.runningAccounts;
import static kd.bos.pigeon.TestNodes.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorService;

/**
 * The master in a child JVM, the slave in this JVM.
 */
class SlaveTest {

    private static final String[] SETTINGS = {"accounts=account1,account2"};

    @Test
    void slaveAppliesTheHeldBackResultOnceStartedAndRunsItsAccounts() throws Exception {
        Process master = TestNodes.startChildNode("master-1", SETTINGS);
        try {
            waitUntil("master-1 holds the elector lock", 20000, SlaveTest::electorLockHeld);
            // the node waits 6 s before it starts its elector and the result notify
            TestNodes.startNode(SETTINGS[0], "mq.pigeon.elector.wait.time=6000");
            waitUntil("result received and held back", 6000, () -> heldResult() != null);
            assertFalse(ElectorManager.isSlaveNode());
            assertEquals(List.of(), runningAccounts());
            waitUntil("slave runs its accounts", 20000, () -> ElectorManager.isSlaveNode() && runningAccounts().equals(List.of("account1")));
            assertEquals("master-1", ElectorManager.getMasterNode().getServiceInfo().getInstanceId());
        } finally {
            master.destroy();
        }
    }

    private static boolean electorLockHeld() {
        Path lockFile = TestNodes.REGISTRY.resolve("pigeon_elector_.lock");
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            return lock == null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Object heldResult() {
        try {
            Field field = ElectorService.class.getDeclaredField("lastNotifyElectorResult");
            field.setAccessible(true);
            return ((AtomicReference<?>) field.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
