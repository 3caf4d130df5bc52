/*
 * Stand-in for the platform's MQ service (kd.bos.mq.init.MQService), a
 * platform service. Started, it publishes the queues this node consumes
 * (setting `mq.consumer.queues`) as <instance id>.queues in the registry
 * folder and keeps PigeonQueueManager's consumer nodes per queue up to date.
 */
package kd.bos.mq.init;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mservice.ServiceInfoFactory;

public class MQService implements Service {

    private volatile boolean started;
    private ScheduledExecutorService refresher;

    @Override
    public String getName() {
        return "MQService";
    }

    @Override
    public synchronized void start() {
        try {
            Files.writeString(queuesFile(), String.join(",", PigeonConsumerManager.getConsumedQueueNames()));
        } catch (IOException e) {
            throw new IllegalStateException("publish consumed queues", e);
        }
        PigeonQueueManager.refreshQueueServiceInfo();
        refresher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MQServiceQueueRefresh");
            thread.setDaemon(true);
            return thread;
        });
        refresher.scheduleWithFixedDelay(PigeonQueueManager::refreshQueueServiceInfo, 1, 1, TimeUnit.SECONDS);
        started = true;
    }

    @Override
    public synchronized void stop() {
        started = false;
        if (refresher != null) {
            refresher.shutdownNow();
        }
        try {
            Files.deleteIfExists(queuesFile());
        } catch (IOException e) {
            throw new IllegalStateException("unpublish consumed queues", e);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private static Path queuesFile() {
        return ServiceInfoFactory.getRegistryDir().resolve(Instance.getInstanceId() + ".queues");
    }
}
