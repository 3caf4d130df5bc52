/*
 * Runs this node's part in pigeon master election. `start` first decides whether the node takes
 * part and registers the dispatch execution environments found through `ServiceLoader`. It then
 * uses a one-shot timer to wait until the local RPC port accepts connections before it starts the
 * elector and the service up/down listener. When this node wins, `ElectorListener` raises the
 * epoch, records itself as master and pushes the result by RPC: to slaves synchronously, and to
 * candidates on a one-thread pool. `PigeonElectorServiceEventListener` acts only while this node
 * is master, re-running detection as nodes come and go. `stop` unregisters everything and destroys
 * the dispatch environments.
 */
package kd.bos.pigeon.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentService;
import kd.bos.pigeon.elect.ElectorDTO;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorNode;
import kd.bos.pigeon.elect.ElectorRole;
import kd.bos.pigeon.elect.ElectorService;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.WebPortUtil;

/**
 * pigeon服务
 *
 */
public class PigeonService implements Service {

    private static final Log LOGGER = LogFactory.getLog(PigeonService.class);

    /**
     * One worker thread, so candidate notifications run one at a time on a thread apart from the
     * election and service-event callbacks that queue them.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PigeonServiceElectNotify",1);

    private ElectorListener electorListener = new ElectorListener();

    private PigeonElectorServiceEventListener electorServiceEventListener = new PigeonElectorServiceEventListener();

    private Elector elector;

    /**
     * Set in `start` before any early return, so it reads true even on nodes that opted out of
     * election.
     */
    private boolean isStarted;

    /**
     * 当前节点是否参与pigeon选举
     */
    private static boolean isCandidate = true;

    public PigeonService(){

    }

    @Override
    public String getName() {
        return "PigeonService";
    }

    @Override
    public void start() {
        LOGGER.info("pigeonService start...");
        // Set before the opt-out checks below, so `isStarted` reports true whether or not this
        // node joins the election.
        isStarted = true;
        // demo的mq类型已配置且不是pigeon时，不启动选举
        String mqType = QueueManager.getMQType("demo");
        // A null MQ type for "demo" (not configured) falls through to the election. Any configured
        // value other than "pigeon" returns here and leaves `isCandidate` at its default of true.
        if (mqType != null && !mqType.equals("pigeon") ) {
            return;
        }

        boolean isAppSplit = Instance.isAppSplit();
        // With app split, a null app-id array opts out, as does a non-empty array without
        // "pigeon". An empty array continues to the election. Example: `{"fi","pigeon"}`
        // continues, `{"fi"}` returns.
        if(isAppSplit){
            if(Instance.getAppIds() == null) {
                isCandidate = false;
                return;
            } else if(Instance.getAppIds().length > 0 && !Arrays.asList(Instance.getAppIds()).contains("pigeon")){
                isCandidate = false;
                return;
            }
        } else {
            // webServer节点不参与PigeonService
            if(Instance.isStandaloneWebNode()){
                isCandidate = false;
                return;
            }
        }

        //获取选举者,key由固定前缀"pigeon_elector_"、调试队列标签和本地集群标签组成
        elector=ElectFactory.getElector("pigeon_elector_" + System.getProperty("mq.debug.queue.tag","") + System.getProperty("mq.pigeon.local.cluster.tag",""));
        // Runs on the calling thread before the timer is scheduled, so the environments are
        // registered before the elector can start.
        initDispatchScheduleEnv();

        Timer timer = new Timer("PigeonServiceInit"); // CHECKSTYLE IGNORE
        // The task runs once, after `ELECTOR_WAIT_TIME_VALUE` milliseconds. In order it probes the
        // port, starts the service-info observer, starts the elector and then registers the
        // up/down listener.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                waitForServiceReady();
                ServiceInfoManager.initServiceInfoObserver();//初始化服务节点观察者
                initElector();//初始化选举者
                //初始化服务节点上下线监听事件
                ServiceEventManager.registerListener("pigeon_elector", electorServiceEventListener);
                // Cancelling from inside the task ends the timer's thread once the single run is
                // over.
                timer.cancel();
            }
            // 延迟等待服务加载完成
        }, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
    }

    /**
     * Probes the local IP and RPC port over TCP. At most 300 attempts are made, each with a 1 s
     * connect timeout and a 1 s pause after a failure, so the worst case is about 300 × 2 s ≈ 10
     * minutes. It returns after the first successful connect or when the attempts run out, and the
     * caller carries on in both cases.
     */
    private void waitForServiceReady(){
        String ip = NetAddressUtils.getLocalIpAddress();
        if (NetAddressUtils.isPreferIPv6()) {
            // if use ipv6, we need to surround the ipv6 address with []
            if (!ip.startsWith("[")) {
                ip = "[" + ip + "]";
            }
        }

        String port;
        // Port choice: "dubbo" uses `dubbo.protocol.port` (default 20880); "feign" uses the web
        // port; "assembly" uses `monitor.custom.rpc.port`, then `dubbo.protocol.port`, then 20880;
        // any other type uses `monitor.custom.rpc.port`, else the web port.
        if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            port = System.getProperty("dubbo.protocol.port","20880");
        } else if ("feign".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            port = WebPortUtil.getWebPort(WebPortUtil.getServerPort());
        } else if ("assembly".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            //assembly 优先使用monitor.custom.rpc.port，未配置时使用dubbo端口
            port = System.getProperty("monitor.custom.rpc.port",System.getProperty("dubbo.protocol.port", "20880"));
        } else {
            port = System.getProperty("monitor.custom.rpc.port",WebPortUtil.getWebPort(WebPortUtil.getServerPort()));
        }

        // 判断服务是否准备好
        boolean connectOk = false;
        // The pause below is 1000 × 1000000 = 1,000,000,000 ns = 1 s, which still fits in an int.
        for (int i = 0; i < 300; i++) {
            // Try-with-resources closes the probe socket at once; only whether the connect
            // succeeds matters.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 1000);
                connectOk = true;
            } catch (IOException e) {
                // ignore
            }

            if (connectOk) {
                break;
            }

            // wait 1s
            LockSupport.parkNanos(1000 * 1000000);
        }
    }

    /**
     * Pigeon启动时需要指定的相关调用环境扫描和注册
     */
    private void initDispatchScheduleEnv(){
        // 1.调用环境注册
        ServiceLoader<DispatchExecutionEnvironmentService> executionEnvironmentList = ServiceLoader.load(DispatchExecutionEnvironmentService.class);
        // Each provider listed for `DispatchExecutionEnvironmentService` becomes an environment
        // keyed by its `bizType` and given its source function class. With no providers, nothing
        // is registered.
        for(DispatchExecutionEnvironmentService tempEnvironmentService : executionEnvironmentList) {
            DispatchExecutionEnvironment<PigeonMessageDTO> env = new DispatchExecutionEnvironment<>(tempEnvironmentService.bizType());
            env.setSourceFunctionClass(tempEnvironmentService.sourceFunctionClass());
            env.regist();
        }
    }

    /**
     * 初始化elector
     */
    private void initElector(){
        // The listener is registered before `start`, so a master callback raised as the elector
        // starts is not missed.
        elector.registerListener(electorListener);
        elector.start();
        //启动选举结果通知
        ElectorService.startElectorResultNotify();
    }

    /**
     * 向slave节点广播选举结果
     * @param slaveServiceSet
     */
    private static void broadcastSlave(Set<ServiceInfo> slaveServiceSet){
        // An empty set returns without creating a request context or sending anything.
        if(slaveServiceSet.size() > 0){
            // Creates the RPC request context on the calling thread, which is the thread that
            // makes the remote calls below.
            PigeonRequestContextUtil.createRpcRequestContext();
            // One DTO with role SLAVE is built and sent to every slave. The log records the epoch
            // current at send time.
            ElectorDTO electorDTO = new ElectorDTO.Builder().build();
            electorDTO.setRole(ElectorRole.SLAVE);
            LOGGER.info("ElectorResult,epoch:{},ElectorDTO:{}",ElectorManager.getCurrEpoch(),electorDTO);
            for(ServiceInfo tempServiceInfo : slaveServiceSet){
                // Calls are synchronous on the caller's thread. A failure for one slave is logged
                // and the loop goes on to the rest.
                try {
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(),tempServiceInfo.getRpcPort(),ElectorService.class.getName(),"notifyElectorResult",new Object[]{electorDTO});
                } catch (Exception e) {
                    LOGGER.error("broadcastSlaveError",e);
                }
            }
        }
    }

    /**
     * 异步向candidate节点广播选举结果
     * @param candidateServiceSet
     */
    private static void asyncBroadcastCandidate(Set<ServiceInfo> candidateServiceSet){
        if(candidateServiceSet.size() > 0){
            // The whole loop moves to the pool thread, so the request context is created inside
            // the lambda, on the thread that makes the calls.
            threadPool.execute(() -> {
                PigeonRequestContextUtil.createRpcRequestContext();
                ElectorDTO electorDTO = new ElectorDTO.Builder().build();
                electorDTO.setRole(ElectorRole.CANDIDATE);
                for(ServiceInfo tempServiceInfo : candidateServiceSet){
                    try {
                        EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(),tempServiceInfo.getRpcPort(),ElectorService.class.getName(),"notifyElectorResult",new Object[]{electorDTO});
                    } catch (Exception e) {
                        LOGGER.error("asyncBroadcastCandidateError",e);
                    }
                }
            });
        }
    }

    /**
     * 异步通知单个candidate节点
     * @param candidateService
     */
    private static void asyncNotifyCandidate(ServiceInfo candidateService){
        // Used by `serviceUp` when the slave slots are full, to tell a newly up node that it is a
        // candidate. The call runs on the pool thread, as in `asyncBroadcastCandidate`.
        threadPool.execute(() -> {
            PigeonRequestContextUtil.createRpcRequestContext();
            ElectorDTO electorDTO = new ElectorDTO.Builder().build();
            electorDTO.setRole(ElectorRole.CANDIDATE);
            try {
                EndPointInvokeServiceHelper.invoke(candidateService.getIp(), candidateService.getRpcPort(),ElectorService.class.getName(),"notifyElectorResult",new Object[]{electorDTO});
            } catch (Exception e) {
                LOGGER.error("asyncNotifyCandidateError",e);
            }
        });
    }


    @Override
    public void stop() {
        // `elector` stays null when `start` returned early, so the null check covers nodes that
        // opted out. The listener removal and environment teardown run either way. Any exception
        // is logged, and if it is thrown before the last step, `isStarted` stays true.
        try {
            LOGGER.info("pigeonService stop...");
            if (elector != null) {
                elector.unRegisterListener(electorListener);
                elector.close();
            }
            ServiceEventManager.removeListener("pigeon_elector");
            DispatchExecutionEnvironmentManager.destoryEnv();
            isStarted = false;
        } catch (Exception e) {
            LOGGER.error("stopError",e);
        }
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * 选举实例变更监听器
     */
    private static class ElectorListener implements kd.bos.elect.ElectorListener {

        public ElectorListener(){

        }

        /**
         * 成为master：广播选举结果给slave和candidate
         */
        @Override
        public void notifyMaster() {
            LOGGER.info(Instance.getInstanceId() + " notifyMaster");
            try {
                // Order matters: the epoch is raised first, and the previous master is read before
                // `setMasterNode` replaces it with this node. That previous master is what
                // detection receives together with the first-flag true.
                ElectorManager.incrementEpoch();
                ElectorNode lastMasterNode = ElectorManager.getMasterNode();
                ElectorManager.setMasterNode();
                //选举结果检测
                ElectorManager.ElectorResultWrapper electorResultWrapper = ElectorManager.detectElectorResult(true,lastMasterNode,null);
                Set<ServiceInfo> slaveServiceSet = electorResultWrapper.getSlaveServiceSet();
                Set<ServiceInfo> candidateServiceSet = electorResultWrapper.getCandidateServiceSet();
                // Slaves are told synchronously before candidates are queued on the pool thread.
                broadcastSlave(slaveServiceSet);
                //通知candidate节点
                asyncBroadcastCandidate(candidateServiceSet);
            } catch (Exception e) {
                LOGGER.error(Instance.getInstanceId() + " notifyMasterError:{}",e);
            }
        }

        /**
         * 失去master身份时销毁调度环境
         */
        @Override
        public void notifyLostMaster() {
            LOGGER.info(Instance.getInstanceId() + " notifyLostMaster");
            // Uses the same teardown as `stop`, so the dispatch environments do not outlive this
            // node's mastership.
            DispatchExecutionEnvironmentManager.destoryEnv();
        }
    }

    /**
     * 服务上下线监听器
     */
    private static class PigeonElectorServiceEventListener implements ServiceEventListener {

        @Override
        public void serviceUp(ServiceInfo serviceInfo) {
            //应用拆分时，忽略不包含pigeon的节点
            if(Instance.isAppSplit() && serviceInfo.getAppIds() != null && !Arrays.asList(serviceInfo.getAppIds()).contains("pigeon")){
                return;
            }
            // Only the current master reacts, and it ignores events about its own instance. Nodes
            // whose app-id array is null pass the app-split filter above.
            if(ElectorManager.isMasterNode() && !serviceInfo.getInstanceId().equals(Instance.getInstanceId())){
                try {
                    LOGGER.info(serviceInfo.getInstanceId() + " up");
                    //slave数量已满时，新上线节点作为candidate
                    int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;
                    Set<ServiceInfo> slaveServiceSet = ElectorManager.getCopySlaveServiceSet();
                    // With `ELECTOR_SLAVE_NUMBER_VALUE` = n, a master already holding n slaves
                    // only tells the new node that it is a candidate. With fewer than n, detection
                    // re-runs with the new node, but only if it is not already a slave.
                    if(slaveServiceSet.size() >= slaveNum){
                        asyncNotifyCandidate(serviceInfo);
                    } else {
                        //如果没有成为slave才有通知的必要
                        if(!slaveServiceSet.contains(serviceInfo)){
                            //选举结果检测
                            ElectorManager.ElectorResultWrapper electorResultWrapper = ElectorManager.detectElectorResult(false, ElectorManager.getMasterNode(),serviceInfo);
                            // Only slaves are re-broadcast on a node coming up; candidates are not
                            // re-notified here.
                            slaveServiceSet = electorResultWrapper.getSlaveServiceSet();
                            broadcastSlave(slaveServiceSet);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("initServiceInfoListener#serviceUp error,upInstanceId:{},{}", serviceInfo.getInstanceId(), e);
                }
            }
        }

        @Override
        public void serviceDown(ServiceInfo serviceInfo) {
            //应用拆分时，忽略不包含pigeon的节点
            if(Instance.isAppSplit() && serviceInfo.getAppIds() != null && !Arrays.asList(serviceInfo.getAppIds()).contains("pigeon")){
                return;
            }
            // Unlike `serviceUp`, this body has no catch, so exceptions from detection or lookups
            // reach whoever calls the listener.
            if(ElectorManager.isMasterNode() && !serviceInfo.getInstanceId().equals(Instance.getInstanceId())){
                LOGGER.info(serviceInfo.getInstanceId() + " down");
                //判断下线节点的角色
                ElectorRole downServiceRole = ElectorRole.CANDIDATE;
                // The role defaults to CANDIDATE. It becomes MASTER if the instance id matches the
                // recorded master node, or SLAVE if the node is in the slave set.
                if(serviceInfo.getInstanceId().equals(ElectorManager.getMasterNode().getServiceInfo().getInstanceId())){
                    downServiceRole = ElectorRole.MASTER;
                } else if(ElectorManager.getCopySlaveServiceSet().contains(serviceInfo)) {
                    downServiceRole = ElectorRole.SLAVE;
                }
                if(downServiceRole == ElectorRole.CANDIDATE ){ //下线的是candidate节点，无需重新通知
                    return;
                }
                // Detection re-runs with no new node, and both the slave and the candidate sets
                // are re-notified, because losing the master or a slave can change both.
                ElectorManager.ElectorResultWrapper electorResultWrapper = ElectorManager.detectElectorResult(false, ElectorManager.getMasterNode(),null);
                Set<ServiceInfo> slaveServiceSet = electorResultWrapper.getSlaveServiceSet();
                Set<ServiceInfo> candidateServiceSet = electorResultWrapper.getCandidateServiceSet();
                broadcastSlave(slaveServiceSet);
                //通知candidate节点最新选举结果
                asyncBroadcastCandidate(candidateServiceSet);
            }
        }
    }
}
