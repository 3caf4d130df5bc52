/*
 * Serializable snapshot of an election: the epoch, a role, the master and the slaves, each node
 * reduced to an instance id and a flat list of account ids. Builder.build reads ElectorManager's
 * current epoch, master node and slave set, and flattens each node's tenant-to-accounts map into
 * account ids. build never sets role, so it stays null until setRole is called. Because the
 * constructor is private, instances come only from Builder.
 */
package kd.bos.pigeon.elect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class ElectorDTO implements Serializable {

    /**
     * Copied from ElectorManager.getCurrEpoch when built.
     */
    private int epoch;

    private ElectorRole role;

    private ElectorNodeDTO master;

    /**
     * Empty, not null, when built with no slaves.
     */
    private List<ElectorNodeDTO> slaveList;

    private ElectorDTO() {
    }

    public ElectorRole getRole() {
        return role;
    }

    public void setRole(ElectorRole role) {
        this.role = role;
    }

    public int getEpoch() {
        return epoch;
    }

    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public ElectorNodeDTO getMaster() {
        return master;
    }

    public void setMaster(ElectorNodeDTO master) {
        this.master = master;
    }

    public List<ElectorNodeDTO> getSlaveList() {
        return slaveList;
    }

    public void setSlaveList(List<ElectorNodeDTO> slaveList) {
        this.slaveList = slaveList;
    }

    @Override
    public String toString() {
        return "ElectorDTO{" +
                "epoch=" + epoch +
                ", role=" + role +
                ", master=" + master +
                ", slaveList=" + slaveList +
                '}';
    }

    /**
     * One node in the snapshot: its service instance id and the ids of the accounts it was given.
     */
    public static class ElectorNodeDTO implements Serializable {
        private String instanceId;
        /**
         * Left null when the node's tenant map is null, which mergeAccountList produces for a node
         * with no accounts.
         */
        private List<String> accountIdList;

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public List<String> getAccountIdList() {
            return accountIdList;
        }

        public void setAccountIdList(List<String> accountIdList) {
            this.accountIdList = accountIdList;
        }

        @Override
        public String toString() {
            return "ElectorNodeDTO{" +
                    "instanceId='" + instanceId + '\'' +
                    ", accountIdList=" + accountIdList +
                    '}';
        }
    }

    public static class Builder {
        public ElectorDTO build() {
            ElectorDTO electorDTO = new ElectorDTO();
            electorDTO.setEpoch(ElectorManager.getCurrEpoch());
            ElectorNode masterNode = ElectorManager.getMasterNode();
            // Requires ElectorManager to already have a master node with service info. Otherwise
            // these calls fail.
            ServiceInfo currMaster = masterNode.getServiceInfo();
            ElectorNodeDTO masterElector = new ElectorNodeDTO();
            masterElector.setInstanceId(currMaster.getInstanceId());
            if (masterNode.getTenantId2accountListMap() != null) {
                Map<String, List<Account>> tenantId2accountListMap = masterNode.getTenantId2accountListMap();
                List<String> tempAccountIdList = new ArrayList<>();
                Collection<List<Account>> accountListColl = tenantId2accountListMap.values();
                // Ids are appended tenant by tenant in the map's iteration order. mergeAccountList
                // builds a HashMap, so this order need not match the allocation order.
                for (List<Account> tempAccoutList : accountListColl) {
                    for (Account tempAccount : tempAccoutList) {
                        tempAccountIdList.add(tempAccount.getAccountId());
                    }
                }
                masterElector.setAccountIdList(tempAccountIdList);
            }
            electorDTO.setMaster(masterElector);
            Set<ElectorNode> copySlaveNodeSet = ElectorManager.getCopySlaveNodeSet();
            List<ElectorNodeDTO> slaveElectorList = new ArrayList<>(copySlaveNodeSet.size());
            // Each slave is flattened the same way as the master. The list follows the iteration
            // order of the set returned by getCopySlaveNodeSet.
            for (ElectorNode tempElectorNode : copySlaveNodeSet) {
                ElectorNodeDTO tempSlaveElector = new ElectorNodeDTO();
                ServiceInfo tempServiceInfo = tempElectorNode.getServiceInfo();
                tempSlaveElector.setInstanceId(tempServiceInfo.getInstanceId());
                if (tempElectorNode.getTenantId2accountListMap() != null) {
                    Map<String, List<Account>> tenantId2accountListMap = tempElectorNode.getTenantId2accountListMap();
                    List<String> tempAccountIdList = new ArrayList<>();
                    Collection<List<Account>> accountListColl = tenantId2accountListMap.values();
                    for (List<Account> tempAccoutList : accountListColl) {
                        for (Account tempAccount : tempAccoutList) {
                            tempAccountIdList.add(tempAccount.getAccountId());
                        }
                    }
                    tempSlaveElector.setAccountIdList(tempAccountIdList);
                }
                slaveElectorList.add(tempSlaveElector);
            }
            electorDTO.setSlaveList(slaveElectorList);
            return electorDTO;
        }
    }
}
