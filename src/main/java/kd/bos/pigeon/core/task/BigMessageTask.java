/*
 * Polls the store for one queue's READY and RETRY messages and hands them to the dispatch data
 * stream, either broadcast across a configurable number of instances or as a plain collection. The
 * batch size comes from the queue's consumer instance count and its defined concurrency, which is
 * read from a cache or fetched by remote call and then cached. The poll interval adapts after each
 * broadcast, and the task unschedules itself and leaves the big-queue name set once nothing is
 * loaded or no consumers remain.
 */
package kd.bos.pigeon.core.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class BigMessageTask extends AbstractDispatchMessageTask {

	private final static Log LOGGER = LogFactory.getLog(BigMessageTask.class);

	/**
	 * 是否启用动态逻辑广播消息
	 */
	private final static String TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY = "mq.pigeon.task.big.dispatch.broadcast.enable";
	/**
	 * Read once when the class loads, then rewritten by the change listener below, so every task
	 * instance shares the latest value.
	 */
	private static boolean TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = true;
	/**
	 * 动态逻辑广播逻辑实例数量
	 */
	private final static String TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY = "mq.pigeon.task.big.dispatch.broadcast.size";
	/**
	 * Passed to broadcastCollection as the number of logical instances to spread messages over;
	 * 999 applies only if the configuration has no entry.
	 */
	private static int TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = 999;

	static {
		TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = ConfigurationUtil.getBoolean(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY, true);
		ConfigurationUtil.observeChange(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = Boolean.getBoolean(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY);
			}
		});

		TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY, TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE);
		ConfigurationUtil.observeChange(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				Integer tempBroadcastSize = Integer.getInteger(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY);
				// A non-positive size is clamped to 1 rather than handed to broadcastCollection.
				if (tempBroadcastSize <= 0) {
					TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = 1;
				} else {
					TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = tempBroadcastSize;
				}
			}
		});
	}

	private final String queueName;

	/**
	 * Poll period in milliseconds, starting at 5000. In broadcast mode doRun moves it by 100 per
	 * poll between the min and max interval constants.
	 */
	private int currInterval = 5 * 1000;

	public BigMessageTask(String queueName) {
		this.queueName = queueName;
		// Registers the starting period with the scheduler. doRun later pushes each adjusted value
		// through setInterval.
		this.setInterval(currInterval);
	}

	public String getQueueName() {
		return queueName;
	}

	@Override
	public void doRun() {
		LOGGER.debug(LocalDateTime.now() + " " + RequestContext.get().getAccountId() + " " + this.getClass().getSimpleName() + ".load");
		IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();

		Set<ServiceInfo> queueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
		// With no consumer instances there is nothing to dispatch to, so polling slows to the
		// maximum interval and skips the query.
		if (CollectionUtils.isEmpty(queueServiceInfoSet)) {
			// 没有队列的消费者
			this.setInterval(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
			return;
		}
		int dbCountSize = getDbCountSize(queueName, queueServiceInfoSet);
		List<QueueMessageEntity> entityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, dbCountSize,
				new String[] { MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc() }, queueName, null);
		// If nothing is dispatchable, the task is removed and the callback drops the queue from
		// the big-queue name set, so this queue is no longer polled.
		List<DispatchTaskDTO<PigeonMessageDTO>> dispatchTaskDTOList = filterAndconvertDTOList(entityList);
		if (dispatchTaskDTOList.isEmpty()) {
			PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
			return;
		}

		// 广播大消息队列消息
		DispatchJobResult<PigeonMessageDTO> jobResult;
		if (TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE) {
			jobResult = ServiceContext.getCurrent().getDispatchDataStream().broadcastCollection(dispatchTaskDTOList, TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE);
			// 调整轮询时间
			if (jobResult.getJobResultType() == DispatchJobResultType.ALL) {
				if (this.currInterval > PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE) {
					this.currInterval -= 100;
				}
			} else {
				if (this.currInterval < PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE) {
					this.currInterval += 100;
				}
			}
		} else {
			jobResult = ServiceContext.getCurrent().getDispatchDataStream().collection(dispatchTaskDTOList);
		}
		// Undispatched messages are routed from jobResult. The interval is applied only after
		// that, so the next run sees the updated period.
		handleFailRoute(storeDbConfig, jobResult);
		this.setInterval(currInterval);

		TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
		// Without a current task context the consumer re-check is skipped and the task stays
		// scheduled.
		if (taskContext == null) {
			return;
		}
		// Consumers may have gone away during dispatch, so the set is fetched again rather than
		// reusing the earlier snapshot.
		if (CollectionUtils.isEmpty(PigeonQueueManager.getQueueServiceInfoSet(queueName))) {
			PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
		}
	}

	/**
	 * 获取当前实例查询数量
	 */
	private int getDbCountSize(String queueName, Set<ServiceInfo> queueServiceInfoSet) {
		int serviceInfoSize = 0;
		// Standalone mode counts only this server, whatever the size of the consumer set.
		if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
			serviceInfoSize = 1;
		} else {
			serviceInfoSize = queueServiceInfoSet.size();
		}
		int queueDefConcurrency = getQueueDefConcurrency(queueName);
		int waitingValue = PigeonConsumerManager.getWaitingValue(queueDefConcurrency);
		// For example, 3 instances with concurrency 4 and a waiting value of 2 give 3 × (4 + 2) =
		// 18 rows. With 10 instances this would be 60, which the cap below cuts to 50.
		int dbCountSize = serviceInfoSize * (queueDefConcurrency + waitingValue);
		// 数据库查询数量上限
		if (dbCountSize > 50) {
			dbCountSize = 50;
		}
		return dbCountSize;
	}

	/**
	 * 获取队列定义的并发数
	 */
	private int getQueueDefConcurrency(String queueName) {
		int queueDefConcurrency = PigeonQueueManager.getQueueDefConcurrency(queueName);
		// -1 marks a cache miss. Any other value, including 0, is returned without a remote call.
		if (queueDefConcurrency != -1) {
			return queueDefConcurrency;
		}
		ServiceInfo serviceInfo = getQueueServiceInfo(queueName);
		try {
			Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonConsumerManager",
					"mserviceGetDefConcurrency", new Object[] { queueName });
			// A null response returns -1 without caching, so the next poll tries the remote call
			// again.
			if (responseObject == null) {
				return queueDefConcurrency;
			}
			AtomicInteger atomicInteger = (AtomicInteger) responseObject;
			int defConcurrency = atomicInteger.get();
			// Caching the value lets later polls take the early return above.
			PigeonQueueManager.cacheQueueDefConcurrency(queueName, defConcurrency);
			return defConcurrency;
		} catch (Exception e) {
			LOGGER.error("getQueueDefConcurrencyError,targetInstanceId:{}", serviceInfo.getInstanceId(), e);
			// On failure the -1 sentinel flows back into getDbCountSize.
			return queueDefConcurrency;
		}
	}

	/**
	 * 获取队列实例
	 */
	private ServiceInfo getQueueServiceInfo(String queueName) {
		ServiceInfo serviceInfo;
		if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
			serviceInfo = ServiceInfoManager.getCurrServiceInfo();
		} else {
			// Expects a non-empty set, which doRun has just checked. The set's iteration order
			// decides which instance is asked.
			serviceInfo = new ArrayList<>(PigeonQueueManager.getQueueServiceInfoSet(queueName)).get(0);
		}
		return serviceInfo;
	}

	@Override
	public String getName() {
		// The queue name is appended so each queue's task carries a distinct name.
		return this.getClass().getSimpleName() + "(" + queueName + ")";
	}

}
