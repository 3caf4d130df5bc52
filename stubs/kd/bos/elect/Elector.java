/*
 * Stand-in for the platform's kd.bos.elect.Elector: master election among the
 * nodes of one machine by a file lock <key>.lock in the registry folder. Once
 * started, the elector tries the lock every second; the node that holds it is
 * master and its listeners are told notifyMaster. The lock goes with the
 * process or with close(), and another node takes it over.
 */
package kd.bos.elect;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;

public class Elector {

    private static final Log LOGGER = LogFactory.getLog(Elector.class);

    private final String key;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    private FileChannel channel;
    private FileLock lock;
    private Thread thread;

    Elector(String key) {
        this.key = key;
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void unRegisterListener(ElectorListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (tryLock()) {
                    listeners.forEach(ElectorListener::notifyMaster);
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "elector-" + key);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean tryLock() {
        try {
            if (channel == null) {
                channel = FileChannel.open(ServiceInfoFactory.getRegistryDir().resolve(key + ".lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            }
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            LOGGER.debug("elector " + key + ": " + e);
        }
        return lock != null;
    }

    public synchronized void close() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        boolean wasMaster = lock != null;
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            LOGGER.error("elector " + key + " close", e);
        }
        channel = null;
        lock = null;
        if (wasMaster) {
            listeners.forEach(ElectorListener::notifyLostMaster);
        }
    }
}
