/*
 * Reads pigeon's tuning settings once, when the class is initialised, through ConfigurationUtil.
 * Each setting is a key string paired with a static value that falls back to a default when the
 * key is absent. Because the values are static finals, a changed configuration takes effect only
 * after the class is loaded again, for example on restart.
 */
package kd.bos.pigeon.core.constant;

import kd.bos.util.ConfigurationUtil;

/**
 * pigeon配置项
 */
public class PigeonConstant {

    /**
     * 服务启动后等待多久(毫秒)开始选举
     */
    public static final String ELECTOR_WAIT_TIME_KEY = "mq.pigeon.elector.wait.time";
    /**
     * The default of 3000 ms means election starts three seconds after startup unless configured.
     */
    public static final int ELECTOR_WAIT_TIME_VALUE = ConfigurationUtil.getInteger(ELECTOR_WAIT_TIME_KEY, 3000);

    /**
     * slave节点数量上限
     */
    public static final String ELECTOR_SLAVE_NUMBER_KEY = "mq.pigeon.elector.slave.number";
    /**
     * The default allows at most 3 slave nodes.
     */
    public static final int ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger(ELECTOR_SLAVE_NUMBER_KEY, 3);

    /**
     * 是否单机部署(不通知其他实例)
     */
    public static final String LOCAL_SERVER_STANDALONE_KEY = "mq.pigeon.local.server.standalone";
    public static final boolean LOCAL_SERVER_STANDALONE = ConfigurationUtil.getBoolean(LOCAL_SERVER_STANDALONE_KEY, false);

    /**
     * 通用消息加载任务间隔(毫秒)
     */
    public static final String MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY = "mq.pigeon.task.generalmessage.interval";
    public static final int MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY, 1000);

    /**
     * 大消息队列任务间隔上下限(毫秒)
     */
    public static final String MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY = "mq.pigeon.task.bigmessage.min.interval";
    public static final int MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY, 1000);
    public static final String MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY = "mq.pigeon.task.bigmessage.max.interval";
    /**
     * With defaults the interval range is 1000 to 10000 ms. The two keys are read independently of
     * each other.
     */
    public static final int MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY, 10000);

    /**
     * 消息清理任务间隔(毫秒)
     */
    public static final String MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY = "mq.pigeon.task.clearmessage.interval";
    /**
     * The default of 600000 ms is ten minutes between cleanup runs.
     */
    public static final int MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY, 600000);
}
