/*
 * Periodically deletes stored messages whose status is SUCCESS, DISCARD or FAILED and whose
 * schedule time is more than a day old, working in batches. It then deletes to-do messages with
 * the same cutoff, logs both counts and the elapsed time, and resets its run interval.
 */
package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.util.CollectionUtils;

public class ClearMessageTask extends Task {

	private static final Log LOGGER = LogFactory.getLog(ClearMessageTask.class);

	public ClearMessageTask() {
		// The interval is set here and again at the end of each run.
		this.setInterval(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
	}

	@Override
	public void doRun() {
		long startTime = System.currentTimeMillis();
		// 清理一天以前的消息
		Calendar calendar = Calendar.getInstance();
		// The cutoff is exactly one day before now: a run at 10:00 removes messages scheduled
		// before 10:00 the previous day.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		Date oneDayAgoDate = calendar.getTime();

		IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
		RequestContext requestContext = RequestContext.get();
		int totalDeleteMsgSize = 0;

		// At most 30 batches of up to 10,000 messages each, so at most 300,000 messages are
		// deleted per run.
		for (int i = 0; i < 30; i++) {
			int deleteMsgSize = 0;
			List<QueueMessageEntity> messageEntityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, 10000,
					new String[] { MessageStatus.SUCCESS.getDesc(), MessageStatus.DISCARD.getDesc(), MessageStatus.FAILED.getDesc() });
			if (CollectionUtils.isNotEmpty(messageEntityList)) {
				List<Long> idList = new ArrayList<>(messageEntityList.size());
				for (QueueMessageEntity tempMessageEntity : messageEntityList) {
					// Age is judged by schedule time, not by when the message finished.
					if (tempMessageEntity.getSchTime().before(oneDayAgoDate)) {
						idList.add(tempMessageEntity.getId());
					}
				}
				if (idList.size() > 0) {
					deleteMsgSize = QueueMessageEntityHelper.deleteIdList(PigeonmqFactory.getVhost(),storeDbConfig, idList);
				}
			}
			// The loop stops as soon as a batch deletes nothing, which also happens when every
			// fetched message is newer than the cutoff.
			if (deleteMsgSize == 0) {
				break;
			}
			totalDeleteMsgSize += deleteMsgSize;
		}
		// To-do messages are cleared once per run, whatever the batch loop did.
		int deleteTodoMsgSize = QueueTodoMessageEntityHelper.deleteList(PigeonmqFactory.getVhost(),storeDbConfig, oneDayAgoDate, null);
		long endTime = System.currentTimeMillis();
		LOGGER.info("ClearMessageTaskSuccess,tenantId={},accountId={},deleteMsgSize={},deleteTodoMsgSize={},cost={}", requestContext.getTenantId(), requestContext.getAccountId(),
				totalDeleteMsgSize, deleteTodoMsgSize, (endTime - startTime) + "ms");
		this.setInterval(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
	}

	@Override
	public String getName() {
		// The task's name is the simple class name.
		return this.getClass().getSimpleName();
	}

}
