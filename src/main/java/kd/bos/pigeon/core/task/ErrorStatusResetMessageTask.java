/*
 * Resets messages stuck in consumer-processing statuses back to READY so they can be delivered
 * again. When the task is built with an instance id, one bulk update targets that instance's
 * messages. Otherwise it repeatedly queries up to 5000 processing messages, keeps the ids whose
 * consumer instance is not in a snapshot of alive instances, and updates those, stopping once a
 * batch yields none. The task runs once: its interval is 0, and the finally block removes it from
 * the scheduler whether the run succeeds or fails.
 */
package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.util.StringUtils;

/**
 * 消息错误状态重置任务
 */
public class ErrorStatusResetMessageTask extends Task {

	private static final Log LOGGER = LogFactory.getLog(ErrorStatusResetMessageTask.class);

	/**
	 * Instance whose in-process messages are reset; null or empty switches doRun to scanning all
	 * processing messages against the alive-instance set.
	 */
	private String downInstanceId;

	public ErrorStatusResetMessageTask(String downInstanceId) {
		this.downInstanceId = downInstanceId;
		// Interval 0 together with removeTask in doRun's finally block makes this a one-shot task.
		setInterval(0);
	}

	@Override
	public void doRun() {
		try {
			IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
			RequestContext requestContext = RequestContext.get();
			// Statuses in which a consumer holds the message; both branches limit the update to
			// these statuses, so rows that have left them are not rewritten.
			String[] consumerProcessStatusArray = PigeonConsumerManager.getConsumerProcessStatusArray();

			// 批量进行重置操作
			long startTime = System.currentTimeMillis();
			if (StringUtils.isNotEmpty(downInstanceId)) {
				// 直接根据实例Id进行状态重置
				int updateSize = QueueMessageEntityHelper.updateList(PigeonmqFactory.getVhost(), storeDbConfig,
						MessageStatus.READY.getDesc(), consumerProcessStatusArray, downInstanceId);
				long endTime = System.currentTimeMillis();
				LOGGER.info(
						"ErrorStatusResetMessageTaskSuccess,tenantId={},accountId={},updateSize={},downInstanceId={},cost={}",
						requestContext.getTenantId(), requestContext.getAccountId(), updateSize, downInstanceId,
						endTime - startTime + "ms");
			} else {
				// 获取所有的存活实例信息
				Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
				// Snapshot taken once before the loop, so instances that register during this run
				// are not seen and their messages count as orphaned.
				Set<String> aliveInstanceIdSet = allServiceInfoSet.stream().map(ServiceInfo::getInstanceId)
						.collect(Collectors.toSet());

				List<Long> toUpdateStatusIdList = new ArrayList<>(100);
				// Each pass handles at most 5000 rows; the loop ends on the first batch in which
				// every message belongs to a live instance.
				while (true) {
					// 获取当前处于已出队等异常状态的消息数据，并从中筛选出已经掉线的实例信息所对应Id集合
					List<QueueMessageEntity> messageEntityList = QueueMessageEntityHelper.queryList(
							PigeonmqFactory.getVhost(), storeDbConfig, 5000, consumerProcessStatusArray, null, null);
					// The list is reused across passes, so it is cleared to keep the previous
					// batch's ids out of this update.
					toUpdateStatusIdList.clear();
					for (QueueMessageEntity tempMessageEntity : messageEntityList) {
						// 已消费实例不存在则直接重试
						if (!aliveInstanceIdSet.contains(tempMessageEntity.getInstanceId())) {
							toUpdateStatusIdList.add(tempMessageEntity.getId());
						}
					}

					// 则批量重置消息状态为可执行状态
					if (toUpdateStatusIdList.isEmpty()) {
						break;
					}
					int updateSize = QueueMessageEntityHelper.updateList(storeDbConfig, toUpdateStatusIdList,
							MessageStatus.READY.getDesc(), consumerProcessStatusArray, null);
					long endTime = System.currentTimeMillis();
					// startTime is set before the loop, so the cost logged on each pass is
					// cumulative over all passes so far.
					LOGGER.info("ErrorStatusResetMessageTaskSuccess,tenantId={},accountId={},updateSize={},cost={}",
							requestContext.getTenantId(), requestContext.getAccountId(), updateSize,
							endTime - startTime + "ms");
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown; the finally block still unregisters the task.
			LOGGER.error("ErrorStatusResetMessageTask#run error", e);
		} finally {
			// 移除当前任务
			PigeonSchMgr.getCurrent().removeTask(this);
		}
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
