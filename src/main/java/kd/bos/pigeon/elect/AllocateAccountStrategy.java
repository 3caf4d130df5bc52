package kd.bos.pigeon.elect;

import java.util.List;
import java.util.Set;

import kd.bos.dc.api.model.Account;

public interface AllocateAccountStrategy {
    /**
     * 策略名称
     * @return 策略名称
     */
    String getName();

    /**
     * 分配租户
     * @param allAccountList 要分配的租户列表
     * @param lastMasterNode 上一个master node
     * @param lastSlaveNodeSet 上一轮的slave node
     * @param currMasterNode 当前master node
     * @param currSlaveNodeSet 当前slave node
     */
    void allocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode , Set<ElectorNode> currSlaveNodeSet);
}
