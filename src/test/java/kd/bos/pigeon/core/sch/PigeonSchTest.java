package kd.bos.pigeon.core.sch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.task.Task;

class PigeonSchTest {

    private final List<String> runs = new CopyOnWriteArrayList<>();

    private final ServiceContext serviceContext = new ServiceContext();

    private final PigeonSch sch = new PigeonSch("pigeon_sch_test", 20, serviceContext, new PigeonCache());

    PigeonSchTest() {
        serviceContext.getTaskContexts().put("acc1", new TaskContext());
        serviceContext.getTaskContexts().put("acc2", new TaskContext());
    }

    @Test
    void earliestTaskRunsFirstAndIntervalResubmits() throws Exception {
        long now = System.currentTimeMillis();
        sch.submit(task("late", 0), context("acc1"), now + 400);
        sch.submit(task("early", 0), context("acc1"), now + 200);
        sch.submit(task("repeat", 100), context("acc1"), now + 600);
        Thread.sleep(1200);
        assertEquals(List.of("early", "late", "repeat"), runs.subList(0, 3));
        assertTrue(runs.stream().filter("repeat"::equals).count() >= 3, runs.toString());
        assertEquals(1, runs.stream().filter("early"::equals).count());
    }

    @Test
    void removeByAccountIdDropsThatAccountsTasks() throws Exception {
        long now = System.currentTimeMillis();
        sch.submit(task("acc1-task", 0), context("acc1"), now + 300);
        sch.submit(task("acc2-task", 0), context("acc2"), now + 300);
        assertTrue(sch.removeByAccountId("acc2"));
        Thread.sleep(700);
        assertEquals(List.of("acc1-task"), runs);
    }

    @Test
    void schedulerBelowFiveThreadsRunsItsTaskEvenWhenItsSharedPoolIsFull() throws Exception {
        // the first scheduler's idle worker holds the one thread of the pool both share by name
        new PigeonSch("pigeon_sch_one", 1, serviceContext, new PigeonCache()).submit(task("first", 0), context("acc1"), System.currentTimeMillis());
        Thread.sleep(300);
        new PigeonSch("pigeon_sch_one", 1, serviceContext, new PigeonCache()).submit(task("second", 0), context("acc1"), System.currentTimeMillis());
        Thread.sleep(300);
        assertEquals(List.of("first", "second"), runs);
    }

    private Task task(String name, int interval) {
        Task task = new Task() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void doRun() {
                runs.add(name);
            }
        };
        task.setInterval(interval);
        return task;
    }

    private static RequestContext context(String accountId) {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId(accountId);
        return ctx;
    }
}
