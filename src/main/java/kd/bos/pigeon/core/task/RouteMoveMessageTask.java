package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

public class RouteMoveMessageTask extends Task {

	private static final Log LOGGER = LogFactory.getLog(RouteMoveMessageTask.class);

	private final String fromTable;
	private final String toTable;
	private final String queueName;

	public RouteMoveMessageTask(String fromTable, String toTable, String queueName) {
		this.fromTable = fromTable;
		this.toTable = toTable;
		this.queueName = queueName;
		setInterval(0);
	}

	@Override
	public void doRun() {
		RequestContext requestContext = RequestContext.get();
		IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();

		long startTime = System.currentTimeMillis();
		LOGGER.info("MoveMessageTask run,tenantId={},accountId={},fromTable={},toTable={},queueName={}",
			requestContext.getTenantId(), requestContext.getAccountId(), fromTable, toTable, queueName);

		// Any other pairing of table names matches neither branch, so the task only logs and stays
		// registered with the scheduler.
		if (fromTable.equals(storeDbConfig.getQueueMessageTable())
				&& toTable.equals(storeDbConfig.getQueueTodoMessageTable())) {
			// At most ten batches, so up to 50,000 messages per run; with 12,000 waiting messages
			// the batches are 5000, 5000 and 2000, and the third returns true.
			for (int i = 0; i < 10; i++) {
				boolean isAllSuccess = moveGeneral2todo(storeDbConfig);
				if (isAllSuccess) {
					break;
				}
			}

			PigeonSchMgr.getCurrent().removeTask(this);

		} else if (fromTable.equals(storeDbConfig.getQueueTodoMessageTable())
				&& toTable.equals(storeDbConfig.getQueueMessageTable())) {
			// Repeats until a batch returns fewer than 5000 rows or none at all.
			while (true) {
				boolean isAllSuccess = moveTodo2General(storeDbConfig);
				if (isAllSuccess) {
					break;
				}
			}

			// This removal also passes a callback that unmarks queueName as a no-route queue in
			// the task context.
			PigeonSchMgr.getCurrent().removeTask(this,
					() -> PigeonSchMgr.getCurrent().getTaskContext().unmarkNoRouteQueueName(queueName));
		}

		long endTime = System.currentTimeMillis();
		LOGGER.info(
				"MoveMessageTask run success,tenantId={},accountId={},fromTable={},toTable={},queueName={},cost={}",
				requestContext.getTenantId(), requestContext.getAccountId(), fromTable, toTable, queueName,
				(endTime - startTime) + "ms");
	}

	private boolean moveGeneral2todo(IStoreDbConfig storeDbConfig) {
		boolean allSuccess = false;
		List<QueueMessageEntity> queueMessageEntityList = QueueMessageEntityHelper.queryListForMsgdata(
				PigeonmqFactory.getVhost(), storeDbConfig, 5000,
				new String[] { MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc() }, queueName);
		// An empty result means nothing is left to move; this is also what ends the loop when the
		// previous batch was exactly 5000 rows.
		if (queueMessageEntityList.size() == 0) {
			return true;
		}

		List<QueueTodoMessageEntity> todoMessageEntityList = new ArrayList<>(queueMessageEntityList.size());
		for (QueueMessageEntity tempMessageEntity : queueMessageEntityList) {
			QueueTodoMessageEntity todoMessageEntity = new QueueTodoMessageEntity();
			todoMessageEntity.setId(tempMessageEntity.getId());
			todoMessageEntity.setVhost(tempMessageEntity.getVhost());
			todoMessageEntity.setQueueName(queueName);
			todoMessageEntity.setRegion(tempMessageEntity.getRegion());
			todoMessageEntity.setAppId(tempMessageEntity.getAppId());
			todoMessageEntity.setInstanceId(tempMessageEntity.getInstanceId());
			todoMessageEntity.setMsgData(tempMessageEntity.getMsgData());
			todoMessageEntity.setStatus(tempMessageEntity.getStatus());
			todoMessageEntity.setReConsumeTime(tempMessageEntity.getReConsumeTime());
			todoMessageEntity.setCreateTime(tempMessageEntity.getCreateTime());
			todoMessageEntity.setUpdateTime(tempMessageEntity.getUpdateTime());
			// The schedule time is set from the creation time, not copied from the source row.
			todoMessageEntity.setSchTime(tempMessageEntity.getCreateTime());
			todoMessageEntityList.add(todoMessageEntity);
		}

		// 批量拷贝到待办表中
		QueueTodoMessageEntityHelper.batchInsert(storeDbConfig, todoMessageEntityList);

		// 删除已经移动的消息
		List<Long> idList = queueMessageEntityList.stream().map(QueueMessageEntity::getId)
				.collect(Collectors.toList());
		// The delete comes after the insert, so a failure between them leaves the batch in both
		// tables rather than losing it.
		QueueMessageEntityHelper.deleteList(PigeonmqFactory.getVhost(), storeDbConfig, idList);

		// A full batch of 5000 may mean more rows remain, so returning false asks doRun for
		// another round.
		if (queueMessageEntityList.size() != 5000) {
			allSuccess = true;
		}
		return allSuccess;
	}

	private boolean moveTodo2General(IStoreDbConfig storeDbConfig) {
		boolean allSuccess = false;
		List<QueueTodoMessageEntity> queueTodoMessageEntityList = QueueTodoMessageEntityHelper.queryListForMsgdata(
				PigeonmqFactory.getVhost(), storeDbConfig, 5000,
				new String[] { MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc() }, queueName);
		if (queueTodoMessageEntityList.size() == 0) {
			return true;
		}

		List<QueueMessageEntity> messageEntityList = new ArrayList<>(queueTodoMessageEntityList.size());
		for (QueueTodoMessageEntity tempMessageEntity : queueTodoMessageEntityList) {
			QueueMessageEntity messageEntity = new QueueMessageEntity();
			messageEntity.setId(tempMessageEntity.getId());
			messageEntity.setVhost(tempMessageEntity.getVhost());
			messageEntity.setQueueName(queueName);
			messageEntity.setRegion(tempMessageEntity.getRegion());
			messageEntity.setAppId(tempMessageEntity.getAppId());
			messageEntity.setInstanceId(tempMessageEntity.getInstanceId());
			messageEntity.setMsgData(tempMessageEntity.getMsgData());
			messageEntity.setStatus(tempMessageEntity.getStatus());
			messageEntity.setReConsumeTime(tempMessageEntity.getReConsumeTime());
			messageEntity.setCreateTime(tempMessageEntity.getCreateTime());
			messageEntity.setUpdateTime(tempMessageEntity.getUpdateTime());
			// As in the other direction, schTime takes the creation time.
			messageEntity.setSchTime(tempMessageEntity.getCreateTime());
			messageEntityList.add(messageEntity);
		}

		// 批量拷贝到通用消息表中
		QueueMessageEntityHelper.batchInsert(storeDbConfig, messageEntityList);

		// 删除已经移动的消息
		List<Long> idList = queueTodoMessageEntityList.stream().map(QueueMessageEntity::getId)
				.collect(Collectors.toList());
		QueueTodoMessageEntityHelper.deleteList(storeDbConfig, idList);

		if (queueTodoMessageEntityList.size() != 5000) {
			allSuccess = true;
		}

		return allSuccess;
	}

	public String getQueueName() {
		return queueName;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
