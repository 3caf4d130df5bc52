/*
 * Holds this instance's election state in static fields (epoch counter, role, master node and
 * slave set) and turns it into a master, slave and candidate layout after an election.
 * detectElectorResult works on a copy of the slave set and removes the master from it. It then
 * builds the list of reachable peers, which also prunes slaves that are no longer reachable. Next
 * it either keeps the slaves or tops them up from that list, hands all accounts to an allocation
 * strategy and fires the result callback. The callback starts dispatch environments for the
 * accounts this instance holds, read from the master node or from its own slave entry. Only the
 * epoch and the callback init flag are atomic; role, masterNode and slaveNodeSet are plain static
 * fields replaced through setters.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;

public class ElectorManager {

    private static final Log LOGGER = LogFactory.getLog(ElectorManager.class);

    /**
     * Election epoch; incrementEpoch returns the value after adding one, while updateEpoch
     * overwrites it with whatever value is given.
     */
    private static AtomicInteger epoch = new AtomicInteger(0);

    /**
     * Starts as CANDIDATE; while the role stays CANDIDATE, fireElectorResultCallback only creates
     * the callback and notifies nothing.
     */
    private static ElectorRole role = ElectorRole.CANDIDATE;

    /**
     * Set by setMasterNode for the local instance or by updateMasterNode; detectElectorResult
     * reads its service info directly, so a master must be set before it runs.
     */
    private static ElectorNode masterNode;

    /**
     * Replaced as a whole by updateSlaveNodeSet; detectElectorResult edits only copies obtained
     * through getCopySlaveNodeSet.
     */
    private static Set<ElectorNode> slaveNodeSet = new HashSet<>();

    /**
     * detectElectorResult asks this loader for the strategy registered under
     * AllocateAccountAveragely.NAME.
     */
    private static ExtensionFactory<AllocateAccountStrategy> allocateTenantLoader = ExtensionFactory
            .getExtensionFacotry(AllocateAccountStrategy.class);

    private static ElectorResultCallback electorResultCallback;

    /**
     * Guards the one-time creation of electorResultCallback.
     */
    private static AtomicBoolean electorResultCallbackInit = new AtomicBoolean(false);

    public static int incrementEpoch() {
        return epoch.incrementAndGet();
    }

    public static void updateEpoch(int currEpoch) {
        epoch.set(currEpoch);
    }

    public static void updateRole(ElectorRole currRole) {
        role = currRole;
    }

    public static int getCurrEpoch() {
        return epoch.get();
    }

    public static boolean isMasterNode() {
        return role == ElectorRole.MASTER;
    }

    public static boolean isSlaveNode() {
        return role == ElectorRole.SLAVE;
    }

    static boolean isCandidateNode() {
        return role == ElectorRole.CANDIDATE;
    }

    /**
     * Marks this instance as master and wraps the current service info in a new node, replacing
     * any earlier master node.
     */
    public static void setMasterNode() {
        role = ElectorRole.MASTER;
        masterNode = new ElectorNode();
        masterNode.setServiceInfo(ServiceInfoManager.getCurrServiceInfo());
    }

    public static ElectorNode getMasterNode() {
        return masterNode;
    }

    public static void updateMasterNode(ElectorNode currMasterNode) {
        masterNode = currMasterNode;
    }

    public static void updateSlaveNodeSet(Set<ElectorNode> currSlaveNodeSet) {
        slaveNodeSet = currSlaveNodeSet;
    }

    /**
     * A new HashSet lets callers add or remove entries without touching the stored set, though the
     * ElectorNode objects inside are the same references.
     */
    public static Set<ElectorNode> getCopySlaveNodeSet() {
        return new HashSet<>(slaveNodeSet);
    }

    /**
     * Projects each slave node to its ServiceInfo; nodes with equal service info collapse into one
     * entry.
     */
    public static Set<ServiceInfo> getCopySlaveServiceSet() {
        Set<ServiceInfo> copySlaveServiceSet = new HashSet<>(slaveNodeSet.size());
        for (ElectorNode tempElectorNode : slaveNodeSet) {
            copySlaveServiceSet.add(tempElectorNode.getServiceInfo());
        }
        return copySlaveServiceSet;
    }

    /**
     * 检测选举结果
     */
    public static ElectorResultWrapper detectElectorResult(boolean isMasterChange, ElectorNode lastMasterNode,
                                                           ServiceInfo upServiceInfo) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("isMasterChange:{},lastMasterNode:{},upServiceInfo:{}", isMasterChange, lastMasterNode,
                    upServiceInfo != null ? upServiceInfo.getInstanceId() : "");
        }

        // The current master is removed from the slave copy by instance id, so it cannot also be
        // counted as a slave.
        ElectorNode currMasterNode = getMasterNode();
        Set<ElectorNode> currSlaveNodeSet = getCopySlaveNodeSet();
        currSlaveNodeSet.removeIf(e -> e.getServiceInfo().getInstanceId().equals(currMasterNode.getServiceInfo().getInstanceId()));
        // Besides returning the reachable peers, this call drops from currSlaveNodeSet every slave
        // whose instance id was not found reachable.
        List<ServiceInfoHealthWrapper> allSortedCandidateList = computeSortedServiceInfoHealthList(isMasterChange,
                lastMasterNode, currSlaveNodeSet);
        // Only logs whether the newly up service is among the reachable peers; it does not change
        // the result.
        if (upServiceInfo != null) {
            long count = allSortedCandidateList.stream()
                    .filter(wrapper -> wrapper.getServiceInfo().getInstanceId()
                            .equals(upServiceInfo.getInstanceId())).count();
            LOGGER.info("Up Service {} {} found", upServiceInfo.getInstanceId(), count > 0 ? "" : "not ");
        }

        AllocateAccountStrategy allocateAccountStrategy = allocateTenantLoader.getExtension(AllocateAccountAveragely.NAME);
        int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;
        // When the surviving slaves already meet the configured count, they are kept as they are
        // and every other reachable peer becomes a candidate. Example: slaveNum 2 with three
        // surviving slaves takes this branch and adds no slaves. If slaveNum is zero or less, the
        // else branch runs.
        if (slaveNum > 0 && currSlaveNodeSet.size() >= slaveNum) {
            Set<ServiceInfo> candidateList = getCandidateList(allSortedCandidateList, currSlaveNodeSet);
            Set<ServiceInfo> currSlaveServiceSet = currSlaveNodeSet.stream().map
                    (ElectorNode::getServiceInfo).collect(Collectors.toCollection(HashSet::new));
            // The strategy gets all accounts of the environment, the previous master and a fresh
            // copy of the stored slave set, together with the current master and the newly
            // computed slaves.
            allocateAccountStrategy.allocate(AccountUtils.getAllAccountsOfCurrentEnv(), lastMasterNode, getCopySlaveNodeSet(),
                    currMasterNode, currSlaveNodeSet);
            fireElectorResultCallback();
            return new ElectorResultWrapper(currMasterNode.getServiceInfo(), currSlaveServiceSet, candidateList);
        } else {
            // Walks the reachable peers in list order. Peers that are not yet slaves fill free
            // slave slots until slaveNum is reached, and the rest become candidates. Example:
            // slaveNum 2, one surviving slave, and peers A, B, C that are not slaves: A becomes a
            // slave, while B and C become candidates. With slaveNum zero or less, every non-slave
            // peer becomes a candidate.
            Set<ServiceInfo> candidateList = new HashSet<>(allSortedCandidateList.size());
            for (int i = 0; i < allSortedCandidateList.size(); i++) {
                ServiceInfo tempServiceInfo = allSortedCandidateList.get(i).getServiceInfo();
                // Existing slaves are matched by instance id, not by ServiceInfo equality.
                if (currSlaveNodeSet.stream().anyMatch(e -> e.getServiceInfo().getInstanceId().equals(tempServiceInfo.getInstanceId()))) {
                    continue;
                }
                if (currSlaveNodeSet.size() < slaveNum) {
                    ElectorNode electorNode = new ElectorNode();
                    electorNode.setServiceInfo(tempServiceInfo);
                    currSlaveNodeSet.add(electorNode);
                } else {
                    candidateList.add(tempServiceInfo);
                }
            }
            Set<ServiceInfo> currSlaveServiceSet = currSlaveNodeSet.stream().map
                    (ElectorNode::getServiceInfo).collect(Collectors.toCollection(HashSet::new));
            allocateAccountStrategy.allocate(AccountUtils.getAllAccountsOfCurrentEnv(), lastMasterNode, getCopySlaveNodeSet(),
                    currMasterNode, currSlaveNodeSet);
            fireElectorResultCallback();
            return new ElectorResultWrapper(currMasterNode.getServiceInfo(), currSlaveServiceSet, candidateList);
        }
    }

    public static void fireElectorResultCallback() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("fireElectorResultCallback...");
        }
        // compareAndSet succeeds for only one caller, so the anonymous callback is built once even
        // under concurrent calls.
        boolean isInit = electorResultCallbackInit.compareAndSet(false, true);
        if (isInit) {
            electorResultCallback = new ElectorResultCallback() {
                @Override
                public void notify(List<Account> accountList) {
                    if (LOGGER.isInfoEnabled()) {
                        String allAccountList = accountList.stream().map(Account::getAccountId)
                                .collect(Collectors.joining(","));
                        LOGGER.info("DispatchExecutionEnvironment start,allAccountList:{}", allAccountList);
                    }
                    DispatchExecutionEnvironmentManager.runEnv(accountList);
                }
            };
        }
        if (isCandidateNode()) {
            return;
        }
        Map<String, List<Account>> tenantId2accountListMap = null;
        // A master reads the account map on its own node. A slave looks for the entry whose
        // instance id equals the local Instance id. If neither applies, the map stays null and no
        // notification is sent.
        if (isMasterNode()) {
            tenantId2accountListMap = masterNode.getTenantId2accountListMap();
        } else if (slaveNodeSet.size() > 0) {
            for (ElectorNode tempElectorNode : slaveNodeSet) {
                if (tempElectorNode.getServiceInfo().getInstanceId().equals(Instance.getInstanceId())) {
                    tenantId2accountListMap = tempElectorNode.getTenantId2accountListMap();
                    break;
                }
            }
        }

        if (tenantId2accountListMap != null) {
            // Merges the per-tenant account lists into one list for the callback.
            List<Account> tempAccountList = new ArrayList<>();
            Collection<List<Account>> accountListColl = tenantId2accountListMap.values();
            accountListColl.forEach(tempAccountList::addAll);
            electorResultCallback.notify(tempAccountList);
        }
    }


    /**
     * Returns the reachable peers whose instance ids are not slave ids. When the list and slave
     * set have the same size, it returns an empty set at once without comparing ids.
     */
    private static Set<ServiceInfo> getCandidateList(List<ServiceInfoHealthWrapper> allSortedCandidateList,
                                                     Set<ElectorNode> currSlaveNodeSet) {
        Set<ServiceInfo> candidateList = new HashSet<>(allSortedCandidateList.size());
        if (allSortedCandidateList.size() == currSlaveNodeSet.size()) {
            return candidateList;
        }
        List<String> slaveInstanceIdList = currSlaveNodeSet.stream().
                map(e -> e.getServiceInfo().getInstanceId()).collect(Collectors.toCollection(ArrayList::new));
        for (ServiceInfoHealthWrapper tempServiceInfoHealthWrapper : allSortedCandidateList) {
            if (!slaveInstanceIdList.contains(tempServiceInfoHealthWrapper.getServiceInfo().getInstanceId())) {
                candidateList.add(tempServiceInfoHealthWrapper.getServiceInfo());
            }
        }
        return candidateList;
    }

    /**
     * A peer is kept only if three checks pass: its ip:port is not already taken, its health level
     * is NORMAL, BUSY, OVERLOAD or ERROR, and a ping-pong test to its RPC port succeeds. The list
     * follows the iteration order of the candidate set.
     */
    private static List<ServiceInfoHealthWrapper> computeSortedServiceInfoHealthList(boolean isMasterChange,
                                                                                     ElectorNode lastMasterNode,
                                                                                     Set<ElectorNode> currSlaveNodeSet) {
        Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
        Set<ServiceInfo> allCandidateServiceInfoSet = getAllCandidateServiceInfoSet(allServiceInfoSet);

        List<ServiceInfoHealthWrapper> netAvailableResultList = new ArrayList<>(allCandidateServiceInfoSet.size());
        Map<String, ServiceInfoHealthWrapper> instanceId2wrapperMap = new HashMap<>(allCandidateServiceInfoSet.size());

        Set<String> candidateIpPortSet = new HashSet<>();
        for (ServiceInfo tempServiceInfo : allCandidateServiceInfoSet) {
            String ipPort = tempServiceInfo.getIp() + ":" + tempServiceInfo.getRpcPort();
            // An address is recorded only after a peer passes every check, so a second instance at
            // the same ip:port is still tried if the first one failed.
            if (candidateIpPortSet.contains(ipPort)) {
                continue;
            }
            String instanceId = tempServiceInfo.getInstanceId();
            int health = ClusterHealth.getHealth(instanceId);
            HealthLevel healthLevel = HealthLevel.from(health);
            if (healthLevel == HealthLevel.NORMAL || healthLevel == HealthLevel.BUSY
                    || healthLevel == HealthLevel.OVERLOAD || healthLevel == HealthLevel.ERROR) {
                if (ServiceInfoManager.pingPongTest(tempServiceInfo.getIp(),tempServiceInfo.getRpcPort(), instanceId)) {
                    ServiceInfoHealthWrapper serviceInfoHealthWrapper = new
                            ServiceInfoHealthWrapper(instanceId, health, tempServiceInfo);
                    netAvailableResultList.add(serviceInfoHealthWrapper);
                    instanceId2wrapperMap.put(instanceId, serviceInfoHealthWrapper);
                    candidateIpPortSet.add(ipPort);
                }
            }
        }

        //主节点变更时，上一任主节点不参与选举
        if (isMasterChange) {
            // The last master is removed only when more than slaveNum peers are reachable.
            // Example: slaveNum 2 with 3 reachable removes it, but 2 reachable keep it. It stays
            // in instanceId2wrapperMap, so a slave with that id survives the pruning below.
            int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;
            if (lastMasterNode != null && netAvailableResultList.size() > slaveNum) {
                netAvailableResultList.removeIf(tempServiceInfoWrapper ->
                        tempServiceInfoWrapper.getServiceInfo().getInstanceId()
                                .equals(lastMasterNode.getServiceInfo().getInstanceId()));
            }
        }

        // Slaves whose instance id passed no check are dropped; with no reachable peer at all, the
        // slave copy is emptied.
        if (instanceId2wrapperMap.size() > 0) {
            currSlaveNodeSet.removeIf(tempSlaveNode ->
                    !instanceId2wrapperMap.containsKey(tempSlaveNode.getServiceInfo().getInstanceId()));
        } else {
            currSlaveNodeSet.clear();
        }
        return netAvailableResultList;
    }

    /**
     * Without app split, the current service info is removed from the given set and that same set
     * is returned. With app split, a new set keeps only services whose instance id differs from
     * the local one and whose appIds contain "pigeon"; null or empty appIds are skipped.
     */
    private static Set<ServiceInfo> getAllCandidateServiceInfoSet(Set<ServiceInfo> allServiceInfoSet) {
        if (!Instance.isAppSplit()) {
            allServiceInfoSet.remove(ServiceInfoManager.getCurrServiceInfo());
            return allServiceInfoSet;
        } else {
            Set<ServiceInfo> allCandidateServiceInfoSet = new HashSet<>(allServiceInfoSet.size());
            for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
                if (tempServiceInfo.getInstanceId().equals(Instance.getInstanceId())) {
                    continue;
                }
                if (tempServiceInfo.getAppIds() == null || tempServiceInfo.getAppIds().length <= 0) {
                    continue;
                }
                if (!Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon")) {
                    continue;
                }
                allCandidateServiceInfoSet.add(tempServiceInfo);
            }
            return allCandidateServiceInfoSet;
        }
    }

    /**
     * Result of detectElectorResult: the master's service info, the slave services and the
     * remaining candidate services.
     */
    public static class ElectorResultWrapper {
        private ServiceInfo masterService;
        Set<ServiceInfo> slaveServiceSet;
        Set<ServiceInfo> candidateServiceSet;

        public ElectorResultWrapper(ServiceInfo masterService, Set<ServiceInfo> slaveServiceSet,
                              Set<ServiceInfo> candidateServiceSet) {
            this.masterService = masterService;
            this.slaveServiceSet = slaveServiceSet;
            this.candidateServiceSet = candidateServiceSet;
        }

        public ServiceInfo getMasterService() {
            return masterService;
        }

        public Set<ServiceInfo> getSlaveServiceSet() {
            return slaveServiceSet;
        }

        public Set<ServiceInfo> getCandidateServiceSet() {
            return candidateServiceSet;
        }
    }

    /**
     * Pairs a reachable ServiceInfo with the health score read from ClusterHealth when the list
     * was built.
     */
    static class ServiceInfoHealthWrapper {
        private String instanceId;
        private int health;
        private ServiceInfo serviceInfo;

        public ServiceInfoHealthWrapper(String instanceId, int health, ServiceInfo serviceInfo) {
            this.instanceId = instanceId;
            this.health = health;
            this.serviceInfo = serviceInfo;
        }

        public int getHealth() {
            return health;
        }

        @Override
        public String toString() {
            return "ServiceInfoHealthWrapper{" +
                    "instanceId='" + instanceId + '\'' +
                    ", health=" + health +
                    '}';
        }

        public ServiceInfo getServiceInfo() {
            return serviceInfo;
        }
    }

    /**
     * The single implementation, created in fireElectorResultCallback, logs the account ids and
     * starts the dispatch environment for them.
     */
    interface ElectorResultCallback {
        void notify(List<Account> accountList);
    }

}
