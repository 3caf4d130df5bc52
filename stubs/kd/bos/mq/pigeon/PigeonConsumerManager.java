/*
 * Stand-in for the consumer side of the platform's pigeon MQ
 * (kd.bos.mq.pigeon.PigeonConsumerManager). A node consumes the queues of the
 * setting `mq.consumer.queues` (comma separated, default demo.queue), each
 * with the concurrency `mq.consumer.concurrency` (default 4). A dispatched
 * message is taken from READY/RETRY into PROCESSING by this node, consumed
 * (logged) and marked SUCCESS in the account's store.
 */
package kd.bos.mq.pigeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

public class PigeonConsumerManager {

    private static final Log LOGGER = LogFactory.getLog(PigeonConsumerManager.class);

    private static final String PROCESSING = "PROCESSING";

    public static List<String> getConsumedQueueNames() {
        List<String> queueNames = new ArrayList<>();
        for (String queueName : System.getProperty("mq.consumer.queues", "demo.queue").split(",")) {
            if (!queueName.trim().isEmpty()) {
                queueNames.add(queueName.trim());
            }
        }
        return queueNames;
    }

    /**
     * RPC entry: takes a dispatched message. False when it was no longer there to take.
     */
    public static boolean mserviceConsume(PigeonMessageDTO message) {
        IStoreDbConfig storeDbConfig = ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class).getExtension("pigeon");
        List<Long> idList = Collections.singletonList(message.getId());
        if (QueueMessageEntityHelper.updateList(storeDbConfig, idList, PROCESSING,
                new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, Instance.getInstanceId()) == 0) {
            return false;
        }
        LOGGER.info("consume message,accountId={},queueName={},id={}", RequestContext.get().getAccountId(), message.getQueueName(), message.getId());
        QueueMessageEntityHelper.updateList(storeDbConfig, idList, MessageStatus.SUCCESS.getDesc(), new String[]{PROCESSING}, null);
        return true;
    }

    /**
     * @return the statuses of a message held by a consumer node
     */
    public static String[] getConsumerProcessStatusArray() {
        return new String[]{PROCESSING};
    }

    /**
     * @return how many messages may wait for a consumer of this concurrency
     */
    public static int getWaitingValue(int concurrency) {
        return concurrency * 2;
    }

    /**
     * RPC entry: the concurrency this node consumes the queue with, null when it does not consume it.
     */
    public static AtomicInteger mserviceGetDefConcurrency(String queueName) {
        if (!getConsumedQueueNames().contains(queueName)) {
            return null;
        }
        return new AtomicInteger(Integer.getInteger("mq.consumer.concurrency", 4));
    }
}
