/*
 * Shared entry point for strategies that spread accounts over elector nodes. allocate first
 * narrows the account list to an optional whitelist from a system property. If there are no slaves
 * or exactly one account, every account goes to the master; otherwise the work passes to the
 * subclass's doAllocate. Both paths then store the current slave set through ElectorManager.
 * mergeAccountList groups a node's accounts by tenant id, which is the shape each node keeps.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.util.StringUtils;

public abstract class AbstractAllocateAccountStrategy implements AllocateAccountStrategy {


    @Override
    public void allocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet
            , ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet) {
        //用于白名单
        String whiteAccountIds = System.getProperty("mq.pigeon.elector.white.accountids");
        // The property is split on commas or semicolons. allAccountList is filtered in place with
        // removeIf, so the caller's list must be modifiable and loses every account not listed.
        if(StringUtils.isNotEmpty(whiteAccountIds)){
            String[] whiteAccountIdArray = whiteAccountIds.split(",|;");
            List<String> whiteAccountIdList = new ArrayList<>(whiteAccountIdArray.length);
            Collections.addAll(whiteAccountIdList, whiteAccountIdArray);
            allAccountList.removeIf(tempAccount -> !whiteAccountIdList.contains(tempAccount.getAccountId()));
        }
        //没有从节点或只有一个租户时,全部租户都分给主节点
        if(currSlaveNodeSet.size()== 0 || allAccountList.size()==1){
            Map<String, List<Account>> tenantId2accountListMap = mergeAccountList(allAccountList);
            currMasterNode.setTenantId2accountListMap(tenantId2accountListMap);
            ElectorManager.updateSlaveNodeSet(currSlaveNodeSet);
            return;
        }
        doAllocate(allAccountList, lastMasterNode, lastSlaveNodeSet, currMasterNode, currSlaveNodeSet);
        //保存当前的从节点集合
        ElectorManager.updateSlaveNodeSet(currSlaveNodeSet);
    }

    protected Map<String,List<Account>> mergeAccountList(List<Account> accountList){
        // Gives null rather than an empty map for a null or empty list, so a node that gets no
        // accounts holds a null map.
        if(accountList != null && accountList.size() != 0){
            Map<String,List<Account>> tenantId2accountListMap = new HashMap<>();
            for(Account tempAccount : accountList){
                List<Account> tempAccountList = tenantId2accountListMap.computeIfAbsent(tempAccount.getTenantId(),key->new ArrayList<>());
                tempAccountList.add(tempAccount);
            }
            return tenantId2accountListMap;
        }
        return null;
    }

     /**
      * Called only when there is at least one slave and the account count is not 1.
      */
     abstract void doAllocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet);
}
