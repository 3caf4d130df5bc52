/*
 * Turns stored queue messages into dispatch DTOs, skipping any not yet due, and then acts on a
 * dispatch job's results. For any result type other than ALL, three handlers run in order: filter,
 * route and RPC. The filter and RPC handlers do nothing here and can be overridden. The route
 * handler counts, per queue, the jobs in which it failed for lack of a service or consumer, using
 * a map kept for the life of the task instance. At ten it marks the queue as unroutable locally,
 * on every service node and in the task context, then submits a task that moves that queue's
 * messages.
 */
package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public abstract class AbstractDispatchMessageTask extends Task {

	/**
	 * 记录没有有效的消费者的队列及其次数，受Task实例控制
	 */
	private final Map<String, AtomicInteger> noConsumerQueueNames2countMap = new HashMap<>();

	/**
	 * 分发消息转DTO
	 */
	protected List<DispatchTaskDTO<PigeonMessageDTO>> filterAndconvertDTOList(List<QueueMessageEntity> entityList) {
		// The list is sized for every entity but may end up shorter, since messages that are not
		// yet due are skipped.
		List<DispatchTaskDTO<PigeonMessageDTO>> dtoList = new ArrayList<>(entityList.size());
		// 这里会根据排期时间过滤，跳过尚未到排期时间的消息
		Date currDate = new Date();
		for (QueueMessageEntity tempMessageEntity : entityList) {
			// Date.before is strict, so a message scheduled for exactly now is kept; a later one
			// stays in the store for a future run. getSchTime must not be null, or before throws.
			if (currDate.before(tempMessageEntity.getSchTime())) {
				continue;
			}
			PigeonMessageDTO tempMessageDTO = new PigeonMessageDTO();
			tempMessageDTO.setId(tempMessageEntity.getId());
			tempMessageDTO.setRegion(tempMessageEntity.getRegion());
			tempMessageDTO.setAppId(tempMessageEntity.getAppId());
			tempMessageDTO.setQueueName(tempMessageEntity.getQueueName());
			tempMessageDTO.setSchTime(tempMessageEntity.getSchTime());
			tempMessageDTO.setStatus(tempMessageEntity.getStatus());
			// Every DTO built here is tagged with the GENERAL message table.
			tempMessageDTO.setMessageTable(MessageTable.GENERAL.getDesc());
			// The entity id serves as the dispatch task's id, and region, queue name and app id
			// are copied onto the wrapper too.
			DispatchTaskDTO<PigeonMessageDTO> dispatchTaskDTO = new DispatchTaskDTO<>(tempMessageDTO,
					tempMessageEntity.getId());
			dispatchTaskDTO.setRegion(tempMessageEntity.getRegion());
			dispatchTaskDTO.setQueueName(tempMessageDTO.getQueueName());
			dispatchTaskDTO.setAppId(tempMessageDTO.getAppId());
			dtoList.add(dispatchTaskDTO);
		}
		return dtoList;
	}

	/**
	 * 处理DispatchJobResult结果
	 */
	protected void handleDispatchResult(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
		DispatchJobResultType jobResultType = jobResult.getJobResultType();
		// An ALL result skips all three handlers; any other type runs filter, route and RPC
		// handling in that order.
		if (jobResultType == DispatchJobResultType.ALL) {
			return;
		}
		// 消息被过滤掉
		handleFailFilter(storeDbConfig, jobResult);
		// 没有消费者
		handleFailRoute(storeDbConfig, jobResult);
		// RPC调用失败
		handleFailRpc(storeDbConfig, jobResult);
	}

	/**
	 * 消息被过滤掉
	 */
	protected void handleFailFilter(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

	}

	/**
	 * 没有消费者
	 */
	@SuppressWarnings("unchecked")
	protected void handleFailRoute(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
		DispatchJobResultType jobResultType = jobResult.getJobResultType();
		// Repeating the ALL check means a direct call from outside handleDispatchResult also
		// ignores ALL results.
		if (jobResultType == DispatchJobResultType.ALL) {
			return;
		}

		List<? extends DispatchTaskResultVO<?>> resultList = jobResult.getResultList();
		Set<PigeonNoRouteQueueNameWrapper> noRouteQueueNameWrapperSet = new HashSet<>();
		for (DispatchTaskResultVO<?> tempResultVO : resultList) {
			// Only ROUTE_NOSERVICE and ROUTE_NOCONSUMER failures count; other failure kinds are
			// left to the other handlers.
			if (tempResultVO.getFailTranformation() == DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE
					|| tempResultVO.getFailTranformation() == DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER) {
				String appId = tempResultVO.getDispatchTaskDTO().getAppId();
				String queueName = tempResultVO.getDispatchTaskDTO().getQueueName();
				noRouteQueueNameWrapperSet.add(new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType(), appId, queueName));
			}
		}
		TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
		for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : noRouteQueueNameWrapperSet) {
			String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();
			// Counts are keyed by the queue's real name and build up across successive calls on
			// the same task instance.
			AtomicInteger count = noConsumerQueueNames2countMap.computeIfAbsent(tempQueueName, key -> new AtomicInteger(0));
			count.incrementAndGet();
			// Example: a queue that fails routing in ten jobs reaches 10 and is marked once. If
			// the task context already lists it, nothing is marked and the count keeps rising
			// without a reset.
			if (count.get() >= 10 && !taskContext.getNoRouteQueueNameSet().contains(tempQueueName)) {
				PigeonQueueManager.markNoRouteQueueName(tempNoRouteQueueNameWrapper);
				// Each node returned by ServiceInfoFactory is told over RPC to mark the queue too.
				List<ServiceInfo> allServiceInfoList = ServiceInfoFactory.get().getServiceList();
				for (ServiceInfo tempServiceInfo : allServiceInfoList) {
					EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceMarkNoRouteQueueName",
							new Object[] { tempNoRouteQueueNameWrapper });
				}
				// Recording the queue in the task context blocks later threshold hits from marking
				// it again.
				taskContext.markNoRouteQueueName(tempQueueName, tempNoRouteQueueNameWrapper);
				// 提交任务迁移此队列的消息
				RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueMessageTable(), storeDbConfig.getQueueTodoMessageTable(), tempQueueName);
				// The move task is both kept in the context's other tasks and handed to the
				// scheduler.
				taskContext.getOtherTasks().add(moveMessageTask);
				PigeonSchMgr.getCurrent().submitTask(moveMessageTask);
				count.set(0);
			}
		}
	}

	/**
	 * RPC调用失败
	 */
	protected void handleFailRpc(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

	}

	/**
	 * 将指定的排期消息标记为丢弃
	 */
	private int discardScheduleMsg(IStoreDbConfig storeDbConfig, List<Long> scheduleIdList) {
		// Sets the given ids to DISCARD status with null for the helper's last two arguments, and
		// returns the helper's count.
		return QueueMessageEntityHelper.updateList(storeDbConfig, scheduleIdList, MessageStatus.DISCARD.getDesc(), null, null);
	}
}
