/*
 * Cuts the account list into contiguous slices, one per node, with slaves first and the master
 * last. Slice sizes differ by at most one. Each slice is grouped by tenant through
 * mergeAccountList and set on its node.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.api.model.Account;

/**
 * 平均分配租户
 * 按从节点数+1(主节点)的总节点数平均分配,余数部分逐个分给前面的节点
 */
public class AllocateAccountAveragely extends AbstractAllocateAccountStrategy {

    public static final String NAME = "averagely";

    @Override
    void doAllocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet
            , ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet) {
        // Example: 7 accounts and 2 slaves give nodeSize 3, averageSize 2 and remainder 1. The
        // first node takes indices 0 to 2, the second 3 to 4 and the master 5 to 6. Which slave
        // gets an extra account depends on the set's iteration order.
        int nodeSize = 1 + currSlaveNodeSet.size();
        //一个节点平均租户数量
        int averageSize = allAccountList.size() / nodeSize;
        //余数部分,每个节点多分一个,直到分完
        int remainderSize = allAccountList.size() % nodeSize;
        List<ElectorNode> allCurrElectorNode = new ArrayList<>(currSlaveNodeSet.size() + 1);
        allCurrElectorNode.addAll(currSlaveNodeSet);
        allCurrElectorNode.add(currMasterNode);
        int index = 0;
        for (int i = 0; i < allCurrElectorNode.size(); i++) {
            int count = averageSize + (remainderSize > 0 ? 1 : 0);
            // The counts add up to the list size, so the last slice ends exactly at the list end.
            // subList is a view of allAccountList, not a copy.
            List<Account> tempAccountList = allAccountList.subList(index, index + count);
            Map<String, List<Account>> tenantId2accountListMap = mergeAccountList(tempAccountList);
            allCurrElectorNode.get(i).setTenantId2accountListMap(tenantId2accountListMap);
            index += count;
            if (remainderSize != 0) {
                remainderSize--;
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
