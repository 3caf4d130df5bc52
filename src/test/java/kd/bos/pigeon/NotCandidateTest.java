package kd.bos.pigeon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.elect.ElectorManager;

class NotCandidateTest {

    @Test
    void nodeOfAnotherMqTypeDoesNotElect() throws Exception {
        TestNodes.startNode("mq.type.demo=kafka");
        Thread.sleep(PigeonConstant.ELECTOR_WAIT_TIME_VALUE + 3000);
        assertFalse(ElectorManager.isMasterNode());
        assertFalse(Files.exists(TestNodes.REGISTRY.resolve("pigeon_elector_.lock")));
        assertTrue(PigeonSchService.get("pigeon").getRunningAccountIdList().isEmpty());
    }
}
