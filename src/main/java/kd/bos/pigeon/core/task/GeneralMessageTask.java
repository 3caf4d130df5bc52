/*
 * Periodically loads READY and RETRY queue messages and passes them to the dispatch stream,
 * sending at most 10 per queue each round. doRun loads only after scheduledTime has passed; load
 * pushes that time 10 s ahead after more than 10 s of empty results, and notify can pull it
 * earlier. loadMsg either queries the store, skipping big and no-route queues, or reuses
 * cacheMsgList. cacheMsgListIfNecessary fills the cache and hands a queue to a big-message loader
 * when it dominates three consecutive refills. removeSuccessMsg prunes dispatched ids from the
 * cache. The batch, cache size and timeout limits come from configuration and can change at
 * runtime.
 */
package kd.bos.pigeon.core.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class GeneralMessageTask extends AbstractDispatchMessageTask {

	private static final Log LOGGER = LogFactory.getLog(GeneralMessageTask.class);

	/**
	 * 预加载消息总数
	 */
	private static final String TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY = "mq.pigeon.task.generalmessage.cachemsg.size";
	/**
	 * Minimum number of messages needed to fill or reuse the cache; below it, every round queries
	 * the store.
	 */
	private static int TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = 200;
	static {
		TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = ConfigurationUtil
				.getInteger(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY, TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE);
		ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = Integer
						.getInteger(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY);
			}
		});
	}

	/**
	 * 预加载消息过期时间
	 */
	private static final String TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY = "mq.pigeon.task.generalmessage.cachemsg.timeout";
	/**
	 * Milliseconds a cache stays valid after a load, and also the look-ahead window: only messages
	 * scheduled within this many ms of now are cached.
	 */
	private static int TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = 30000;
	static {
		TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = ConfigurationUtil
				.getInteger(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY, TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE);
		ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = Integer
						.getInteger(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY);
			}
		});
	}

	/**
	 * 批量加载队列消息总数
	 */
	private static final String TASK_GENERALMESSAGE_LOAD_SIZE_KEY = "mq.pigeon.task.generalmessage.load.size";
	/**
	 * Rows fetched per query; a result of exactly this size is read as a backlog and halves the
	 * run interval.
	 */
	private static int TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = 500;
	static {
		TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = ConfigurationUtil
				.getInteger(TASK_GENERALMESSAGE_LOAD_SIZE_KEY, TASK_GENERALMESSAGE_LOAD_SIZE_VALUE);
		ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_LOAD_SIZE_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = Integer.getInteger(TASK_GENERALMESSAGE_LOAD_SIZE_KEY);
			}
		});
	}

	/**
	 * volatile because notify writes it under its own lock while doRun reads it without one.
	 */
	private volatile long scheduledTime = System.currentTimeMillis();
	/**
	 * Start of the current run of empty loads; -1 after any load that returned data.
	 */
	private long emptyStart = -1;
	/**
	 * Time of the last store query; the cache is invalid once it is older than the timeout or
	 * older than the latest queue state change.
	 */
	private long lastLoadMsgTime = -1;
	private List<QueueMessageEntity> cacheMsgList = null;
	/**
	 * True when the previous round was served from the cache; big-queue tracking advances only in
	 * that case.
	 */
	private volatile boolean lastUseCacheMsgList = false;
	/**
	 * Holds at most one entry: the queue that was largest at the last refill and how many
	 * consecutive refills it has led.
	 */
	private Map<String, AtomicInteger> queueName2cacheCountMap = new HashMap<>();

	public GeneralMessageTask() {
		setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
	}

	@Override
	public void doRun() {
		long now = System.currentTimeMillis();
		if (now > scheduledTime) {
			load();
		}
	}

	private void load() {
		LOGGER.debug(LocalDateTime.now() + " " + RequestContext.get().getAccountId() + " " + getClass().getSimpleName() + ".load");

		IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
		TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
		List<DispatchTaskDTO<PigeonMessageDTO>> dispatchTaskDTOList = loadMsg(storeDbConfig, taskContext);
		if (dispatchTaskDTOList.isEmpty()) {
			// Example: the first empty load at t sets emptyStart = t; the first empty load after t
			// + 10000 sets scheduledTime 10 s ahead, and each later empty load postpones it again
			// until data arrives.
			if (emptyStart == -1) {
				emptyStart = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - emptyStart > 10000) {
				scheduledTime = System.currentTimeMillis() + 10000;
			}
			return;
		}

		emptyStart = -1;
		// With the default of 500, a full batch of exactly 500 rows halves the interval so the
		// backlog drains faster.
		if (dispatchTaskDTOList.size() == TASK_GENERALMESSAGE_LOAD_SIZE_VALUE) {
			setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE / 2);
		} else {
			setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
		}

		// 每个队列单批最多派发10条消息
		Map<String, AtomicInteger> queueMsgCount = new HashMap<>();
		List<DispatchTaskDTO<PigeonMessageDTO>> toDispatchList = new ArrayList<>();
		for (DispatchTaskDTO<PigeonMessageDTO> tempDTO : dispatchTaskDTOList) {
			// Example: 25 loaded messages from one queue send only the first 10; the rest wait in
			// the store or the cache for later rounds.
			AtomicInteger count = queueMsgCount.computeIfAbsent(tempDTO.getQueueName(), s -> new AtomicInteger(0));
			int i = count.incrementAndGet();
			if (i <= 10) {
				toDispatchList.add(tempDTO);
			}
		}

		// 转入调度中心，分发处理
		DispatchJobResult<PigeonMessageDTO> jobResult = ServiceContext.getCurrent().getDispatchDataStream()
				.collection(toDispatchList);
		handleDispatchResult(storeDbConfig, jobResult);
		// Runs after the result is handled so that the next cached round does not resend messages
		// that were already dispatched.
		removeSuccessMsg(jobResult);
	}

	private List<DispatchTaskDTO<PigeonMessageDTO>> loadMsg(IStoreDbConfig storeDbConfig, TaskContext taskContext) {
		List<QueueMessageEntity> entityList;
		// Read once so that a concurrent configuration change cannot make the size checks in this
		// call disagree.
		int cacheMsgSize = TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE;
		// Reloads when there is no cache, when removeSuccessMsg has shrunk it below the size, when
		// a queue state changed after the last load, or when the cache has expired.
		if (cacheMsgList == null || cacheMsgList.size() < cacheMsgSize
				|| lastLoadMsgTime < taskContext.getQueueStateChangeTime()
				|| System.currentTimeMillis() - lastLoadMsgTime > TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE) {
			List<String> ignoreQueueName = new ArrayList<>();
			if (!taskContext.getBigQueueNameSet().isEmpty()) {
				ignoreQueueName.addAll(taskContext.getBigQueueNameSet());
			}
			if (!taskContext.getNoRouteQueueNameSet().isEmpty()) {
				ignoreQueueName.addAll(taskContext.getNoRouteQueueNameSet());
			}
			entityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig,
					TASK_GENERALMESSAGE_LOAD_SIZE_VALUE,
					new String[] { MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc() }, "", ignoreQueueName);

			lastLoadMsgTime = System.currentTimeMillis();
			// Dropped before a possible refill, so a load that is too small to cache leaves no
			// stale list behind.
			cacheMsgList = null;
			if (ServiceContext.getCurrent().isEnableMemCacheQueue() && entityList.size() >= cacheMsgSize) {
				cacheMsgListIfNecessary(entityList, cacheMsgSize);
			}

			lastUseCacheMsgList = false;

		} else {
			entityList = cacheMsgList;
			lastUseCacheMsgList = true;
		}

		return filterAndconvertDTOList(entityList);
	}

	private void cacheMsgListIfNecessary(List<QueueMessageEntity> entityList, int cacheMsgSize) {
		List<QueueMessageEntity> cacheList = new ArrayList<>(entityList.size());
		long currentTimeMillis = System.currentTimeMillis();
		Map<String, AtomicInteger> queue2countMap = new HashMap<>();

		for (QueueMessageEntity tempMessageEntity : entityList) {
			// Messages due later than the cache timeout are dispatched from this load but are left
			// out of the cache.
			if (tempMessageEntity.getSchTime().getTime() < currentTimeMillis + TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE) {
				cacheList.add(tempMessageEntity);

				AtomicInteger count = queue2countMap.computeIfAbsent(tempMessageEntity.getQueueName(), s -> new AtomicInteger(0));
				count.incrementAndGet();
			}
		}

		if (cacheList.size() >= cacheMsgSize) { //满了才刷新缓存
			// Example: queue q leads after cached rounds three times in a row, with counts 1, 2,
			// 3; on the third it goes to the big-message loader, unless it is a no-route queue.
			if (lastUseCacheMsgList) {
				//找出本次最大的队列及数量
				String maxQueueName = "";
				int maxCount = 0;
				for (Map.Entry<String, AtomicInteger> entry : queue2countMap.entrySet()) {
					if (entry.getValue().get() > maxCount) {
						maxQueueName = entry.getKey();
						maxCount = entry.getValue().get();
					}
				}

				String finalMaxQueueName = maxQueueName;
				//连续3次最大数据都未变化，则认为是进入到大队列了
				AtomicInteger lastCacheCount = queueName2cacheCountMap.get(finalMaxQueueName);
				// Clearing before the put means a different leading queue restarts the count at 1.
				queueName2cacheCountMap.clear();
				if (lastCacheCount == null) {
					queueName2cacheCountMap.put(finalMaxQueueName, new AtomicInteger(1));
				} else {
					int currCacheCount = lastCacheCount.incrementAndGet();
					if (currCacheCount < 3) {
						queueName2cacheCountMap.put(finalMaxQueueName, lastCacheCount);
					} else {
						TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
						if (taskContext != null && !taskContext.getNoRouteQueueNameSet().contains(finalMaxQueueName)) {
							PigeonSchMgr.getCurrent().addBigMsgLoader(finalMaxQueueName);
							LOGGER.info(RequestContext.get().getAccountId() + " start BigMessageTask,queue=" + finalMaxQueueName);

							// The queue leaves both this round's dispatch list and the cache, so
							// only the big-message loader serves it from now on.
							entityList.removeIf(e -> e.getQueueName().equals(finalMaxQueueName));
							cacheList.removeIf(e -> e.getQueueName().equals(finalMaxQueueName));
						}

					}

				}

			} else {
				queueName2cacheCountMap.clear();
			}

			cacheMsgList = cacheList;

		} else {
			// A refill below the threshold keeps no cache and resets detection.
			queueName2cacheCountMap.clear();
		}
	}

	//从缓存中移除已派发成功的消息
	private void removeSuccessMsg(DispatchJobResult<PigeonMessageDTO> jobResult) {
		// No cache is kept, so there is nothing to prune.
		if (cacheMsgList == null) {
			return;
		}

		Set<Long> successIdSet = new HashSet<>();
		for (DispatchTaskResultVO<PigeonMessageDTO> resultVO : jobResult.getResultList()) {
			// 已派发的消息不用再重新获取
			if (resultVO.isSuccess()) {
				successIdSet.add(resultVO.getDispatchTaskDTO().getId());
			}
		}

		if (!successIdSet.isEmpty()) {
			cacheMsgList.removeIf(msg -> successIdSet.contains(msg.getId()));
		}
	}

	/**
	 * Only moves the next load earlier; a later time is ignored so a pending wake-up is never
	 * delayed.
	 */
	public synchronized void notify(long scheduledTime) {
		if (scheduledTime < this.scheduledTime) {
			this.scheduledTime = scheduledTime;
		}
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
