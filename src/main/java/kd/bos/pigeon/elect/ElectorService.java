/*
 * Receives election results carrying epoch, role, master and slaves, and applies them to
 * ElectorManager. A result that arrives before startElectorResultNotify is held back, and only the
 * latest one is kept; it is replayed once when notification starts. Applying a result maps each
 * elected instance id to a known ServiceInfo and resolves account ids into Account objects grouped
 * by tenant. It then publishes the master and slave nodes and fires the result callback. ping
 * answers "pong" only when the MQ service has started and the asked-for id is this instance's id.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.init.MQService;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;

public class ElectorService {

    private static final Log LOGGER = LogFactory.getLog(ElectorService.class);

    /**
     * Holds only the newest deferred result; each early call overwrites it, so older early results
     * are never applied.
     */
    private static final AtomicReference<ElectorDTO> lastNotifyElectorResult = new AtomicReference<>();

    /**
     * Only ever set to true here, so once notification starts, results are applied at once.
     */
    private static final AtomicBoolean startElectorResultNotify = new AtomicBoolean(false);

    public static void startElectorResultNotify() {
        // Same lock as notifyElectorResult, so a result either lands in the buffer before it is
        // drained here or is applied directly after the flag is set.
        synchronized (ElectorService.class) {
            startElectorResultNotify.set(true);
            // getAndSet(null) empties the buffer so the deferred result is replayed only once.
            ElectorDTO electorDTO = lastNotifyElectorResult.getAndSet(null);
            if (electorDTO != null) {
                innerNotifyElectorResult(electorDTO);
            }
        }
    }


    /**
     * The response always reports receipt, whether the result was applied or deferred.
     */
    public static ElectorMServiceResponse notifyElectorResult(ElectorDTO electorDTO) {
        ElectorMServiceResponse response = new ElectorMServiceResponse();
        response.setReceive(true);
        synchronized (ElectorService.class) {
            if (!startElectorResultNotify.get()) {
                LOGGER.info("delay notify elector result");
                lastNotifyElectorResult.set(electorDTO);
            } else {
                innerNotifyElectorResult(electorDTO);
            }
        }
        return response;
    }

    private static void innerNotifyElectorResult(ElectorDTO electorDTO) {
        ElectorManager.updateEpoch(electorDTO.getEpoch());
        ElectorManager.updateRole(electorDTO.getRole());
        LOGGER.info("role=" + electorDTO.getRole());
        ElectorDTO.ElectorNodeDTO masterElector = electorDTO.getMaster();
        LOGGER.info("master=" + masterElector);
        boolean isMasterFind = false;
        List<ElectorDTO.ElectorNodeDTO> slaveElectorList = electorDTO.getSlaveList();
        LOGGER.info("slave=" + slaveElectorList);
        Set<ElectorNode> slaveNodeSet = new HashSet<>(slaveElectorList.size());

        // Called before the copy is taken, so matching runs on the service info set as it stands
        // after this call.
        ServiceInfoManager.syncNotifyUpdateServiceInfo(false);
        Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
        LOGGER.info("allServiceInfoSet=" + allServiceInfoSet);

        // An elected instance with no matching ServiceInfo is left out. With slaves A and B but
        // service info only for A, the slave set is {A}. If no master matches, updateMasterNode is
        // not called at all.
        for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
            // After the first match, no further service info is compared with the master.
            if (!isMasterFind) {
                if (tempServiceInfo.getInstanceId().equals(masterElector.getInstanceId())) {
                    ElectorNode masterNode = new ElectorNode();
                    masterNode.setServiceInfo(tempServiceInfo);
                    masterNode.setTenantId2accountListMap(mergeAccountList(masterElector.getAccountIdList()));
                    ElectorManager.updateMasterNode(masterNode);
                    isMasterFind = true;
                }
            }
            for (ElectorDTO.ElectorNodeDTO tempSlaveElector : slaveElectorList) {
                if (tempServiceInfo.getInstanceId().equals(tempSlaveElector.getInstanceId())) {
                    ElectorNode electorNode = new ElectorNode();
                    electorNode.setServiceInfo(tempServiceInfo);
                    electorNode.setTenantId2accountListMap(mergeAccountList(tempSlaveElector.getAccountIdList()));
                    slaveNodeSet.add(electorNode);
                }
            }
        }
        LOGGER.info("updateSlaveNodeSet=" + slaveNodeSet);
        ElectorManager.updateSlaveNodeSet(slaveNodeSet);
        // Runs only after epoch, role, master and slaves have all been updated.
        ElectorManager.fireElectorResultCallback();
    }

    /**
     * Groups resolved accounts by tenant: ids a1 and a2 of tenant t1 and a3 of t2 give
     * {t1:[a1,a2], t2:[a3]}. A null list gives a null map.
     */
    private static Map<String, List<Account>> mergeAccountList(List<String> accountIdList) {
        if (accountIdList == null) {
            return null;
        }
        Map<String, List<Account>> tenantId2accountListMap = new HashMap<>();
        for (String tempAccountId : accountIdList) {
            Account tempAccount = AccountUtils.getAccountById(tempAccountId);
            List<Account> accountList = tenantId2accountListMap.computeIfAbsent(tempAccount.getTenantId(),
                    key -> new ArrayList<>());
            accountList.add(tempAccount);
        }
        return tenantId2accountListMap;
    }

    public static String ping(String instanceId) {
        Service[] sysService = SysServiceLayerManager.loadService();
        boolean mqServiceStarted = false;
        for (Service tempService : sysService) {
            // The first service that is an MQService, or a subclass of it, decides the result; if
            // there is none, the flag stays false.
            if (MQService.class.isAssignableFrom(tempService.getClass())) {
                mqServiceStarted = tempService.isStarted();
                break;
            }
        }
        if (!mqServiceStarted) {
            return "error";
        }
        // A started MQ service is not enough: any other instance id also returns "error".
        if (instanceId.equals(Instance.getInstanceId())) {
            return "pong";
        }
        return "error";
    }
}
