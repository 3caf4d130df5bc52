/*
 * Runs tasks after a delay: submit wraps a task, its run time and its request context in an Item
 * and pushes it onto a time-ordered stack. Worker threads come from a pool shared by every
 * scheduler built with the same name. Each worker waits on the condition until the earliest item
 * is due, or up to 30 s when the queue is empty, then takes the item, binds its contexts and runs
 * the task, resubmitting it while its interval is positive. submit signals sleeping workers when a
 * new item becomes the earliest, so they recompute their wait; threadCount counts live workers
 * against maxThreadCount.
 */
package kd.bos.pigeon.core.sch;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.task.Task;

/**
 * pigeon's schdule
 *
 * 任务的动态调谐
 * 按照bizType建立线程池
 */
public class PigeonSch {
    // 按名称共享的线程池
    private final static Map<String, ExecutorService> biztype2threadPoolMap = new ConcurrentHashMap<>();

    // multi-thread's share data
    private final ServiceContext srvCtx;
    private final PigeonCache cache;

    // thread-safe
    private final ComparableStack<Item> queue = new ComparableStack<>();

    private final int maxThreadCount;
    private final ExecutorService threadPool;
    private final AtomicInteger threadCount = new AtomicInteger(0);
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    private final PigeonSchMgr mgr;

    public PigeonSch(String name, int maxThreadCount, ServiceContext srvCtx, PigeonCache cache) {

        // The pool is created only for the first scheduler with a given name; later ones reuse it
        // with its original sizes. The core size is min(5, max): max 3 gives 3, max 20 gives 5.
        // SynchronousQueue holds nothing, so once every pool thread is busy at maximum size,
        // execute throws RejectedExecutionException.
        biztype2threadPoolMap.computeIfAbsent(name, key->
                new ThreadPoolExecutor(Math.min(5, maxThreadCount), maxThreadCount,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue(),
                        new ThreadFactory() {
                            private AtomicInteger atomicInteger = new AtomicInteger(0);
                            @Override
                            public Thread newThread(Runnable r) {
                                return new Thread(r, name + "-" + atomicInteger.incrementAndGet());
                            }
                        },
                        new ThreadPoolExecutor.AbortPolicy())
        );

        this.threadPool = biztype2threadPoolMap.get(name);
        this.maxThreadCount = maxThreadCount;
        this.srvCtx = srvCtx;
        this.cache = cache;
        this.mgr = new PigeonSchMgr(this, srvCtx);
    }

    public boolean removeByAccountId(String accountId) {
        // Only queued items are removed; a task already running on a worker can still resubmit
        // itself afterwards.
        return queue.removeIf(item -> Objects.equals(item.ctx.getAccountId(), accountId));
    }

    public long submit(Task task, int milliseconds) {
        // A request of 10 ms becomes 50 ms. The calling thread must have a RequestContext, or the
        // next call throws.
        long delay = Math.max(milliseconds, 50);
        long scheduleTime = System.currentTimeMillis() + delay;
        return submit(task, RequestContext.get(), scheduleTime);
    }

    public long submit(Task task, RequestContext ctx, long scheduleTime) {
        if(ctx == null) throw new NullPointerException("ctx is null.");
        if(task == null) throw new NullPointerException("task is null.");

        // The scheduled flag stays set until a run ends with a non-positive interval.
        task.setSchedule(true);
        Item item = new Item(task, scheduleTime, ctx);
        queue.push(item);


        // 新任务排在最前时唤醒等待中的线程
        if(threadCount.get() > 0 && queue.top() == item) {
            lock.lock();
            try {
                condition.signalAll();
            } catch (Exception ignored) {
            } finally {
                lock.unlock();
            }
        }

        // 任务数多于线程数且未达到maxThreadCount时启动新线程
        if(queue.size() > threadCount.get() && threadCount.get() < maxThreadCount) {
            try {
                startThread();
            } catch (RejectedExecutionException ignored) {
            }
        }
        return scheduleTime;
    }

    /**
     * 是否有任务，没有任务在调谐
     * @return 是否有
     */
    private boolean hasTask() {
        boolean hasTask = !queue.isEmpty();
        if(!hasTask) {
            long now = System.currentTimeMillis();
            long future = now + 30_000;
            // Passing null as the expected top makes the wait start only while the queue is still
            // empty.
            pause(now, future, null);
            hasTask = !queue.isEmpty();
        }
        // False ends the worker loop and returns its thread to the pool.
        return hasTask;
    }

    /**
     * 弹出任务,如果没有任务或没到执行时间,返回null
     * @return 任务
     */
    private Item pop() {
        long now = System.currentTimeMillis();
        Item item = queue.top();
        if(item == null) {
            return null;
        } else {
            long scheduleTime = item.scheduledTime;
            if (now >= scheduleTime) {
                // This gives null if another worker took the item or an earlier item was pushed
                // first; the caller's loop then tries again.
                return queue.cmpAndPop(item); // 如果这条消息已经被偶换，抛弃旧的数据
            } else {
                pause(now, scheduleTime, item);
                return null;
            }
        }
    }

    private void pause(long now, long scheduleTime, Item top) {
        // Overdue times clamp to 0.
        long delay = Math.max(scheduleTime - now, 0L);
        lock.lock();
        try {
            // 队首在加锁前已变化时不再等待，免得错过提交时的唤醒
            if (queue.top() == top) {
                // The wait ends on a signal or on timeout; interruptions are swallowed.
                condition.await(delay, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
    }
    public Item[] getQueue() {
        return queue.toArray(new Item[0]);
    }

    // start thread
    private void startThread() {
        Runnable worker = () -> {
            // Several starts can race past the check in submit, so the cap is checked again after
            // the increment.
            if (threadCount.incrementAndGet() > maxThreadCount) {
                threadCount.decrementAndGet();
                return;
            }

            try {
                while (hasTask()) {
                    Item i = pop();
                    if (i == null) continue;

                    Task task = i.task;
                    try {
                        ServiceContext.setCurrent(srvCtx);
                        PigeonSchMgr.setCurrent(mgr);
                        // Each run binds the context of the task's own item, so consecutive tasks
                        // on one thread do not share request state.
                        RequestContext.copyAndSet(i.ctx);
                        RequestContextThreadBinder.bind(i.ctx);

                        // normal
                        task.run();
                    } catch (Throwable e) {
                        // 出错后按间隔重新调度
                        if(task.getInterval() > 0) {
                            long delay = Math.max(task.getInterval(), 50);
                            long scheduleTime = System.currentTimeMillis() + delay;
                            submit(task, i.ctx, scheduleTime);
                        } else {
                            task.setSchedule(false);
                        }

                        continue;
                    }

                    // submit
                    if (task.getInterval() > 0) {
                        long delay = Math.max(task.getInterval(), 50);
                        long scheduleTime = System.currentTimeMillis() + delay;
                        submit(task, i.ctx, scheduleTime);
                    } else {
                        task.setSchedule(false);
                    }
                }
            } catch (Throwable ignored) {
                // 一直处理，出现异常不用处理
            } finally {
                // This runs however the loop ends, keeping threadCount equal to the number of live
                // workers and clearing the scheduler's thread locals before the pooled thread is
                // reused.
                threadCount.decrementAndGet();
                ServiceContext.remove();
                PigeonSchMgr.remove();
            }
        };
        try {
            threadPool.execute(worker);
        } catch (RejectedExecutionException e) {
            // 共享线程池已满且本调度没有工作线程时另起线程，免得队列中的任务无人执行
            if (threadCount.get() > 0) {
                throw e;
            }
            new Thread(worker).start(); // CHECKSTYLE IGNORE
        }
    }


    /**
     *  each task info, sorted by scheduled time
     */
    public static class Item implements Comparable<Item> {
        /**
         * Items are ordered only by scheduledTime; equal times run in submission order because the
         * stack's sort is stable.
         */
        private final Task task;
        private final long scheduledTime;
        private final RequestContext ctx;

        private Item(Task task, long scheduledTime, RequestContext ctx) {
            this.task = task;
            this.scheduledTime = scheduledTime;
            this.ctx = ctx;
        }

        public Task getTask() {
            return task;
        }

        public long getScheduledTime() {
            return scheduledTime;
        }

        public RequestContext getRequestContext() {
            return ctx;
        }

        @Override
        public int compareTo(Item o) {
            return Long.compare(scheduledTime, o.scheduledTime);
        }

        @Override
        public String toString() {
            return "Item{" +
                    "task=" + task +
                    ", scheduledTime=" + scheduledTime +
                    '}';
        }
    }
}
