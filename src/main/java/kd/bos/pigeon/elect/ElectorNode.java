/*
 * Carries one elected instance: its service info plus its accounts grouped under their tenant id.
 * ElectorService builds these for the master and each slave. toString flattens every tenant's
 * accounts into a single comma-joined id list for logging.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class ElectorNode {

    private ServiceInfo serviceInfo;

    /**
     * Keys are tenant ids and values the accounts of that tenant; null when the election result
     * gave no account id list for this instance.
     */
    private Map<String, List<Account>> tenantId2accountListMap;

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public Map<String, List<Account>> getTenantId2accountListMap() {
        return tenantId2accountListMap;
    }

    public void setTenantId2accountListMap(Map<String, List<Account>> tenantId2accountListMap) {
        this.tenantId2accountListMap = tenantId2accountListMap;
    }

    @Override
    public String toString() {
        // A null map prints only the service info, with no account section.
        if (tenantId2accountListMap == null) {
            return "ElectorNode{" +
                    "serviceInfo=" + serviceInfo +
                    '}';
        } else {
            List<String> accountIdList = new
                    ArrayList<>(tenantId2accountListMap.keySet().size());
            // Tenant grouping is dropped here: ids from all tenants go into one list, so
            // {t1:[a1,a2], t2:[a3]} prints as accountIdList=a1,a2,a3.
            for (Map.Entry<String, List<Account>> entry : tenantId2accountListMap.entrySet()) {
                List<Account> accountList = entry.getValue();
                for (Account tempAccount : accountList) {
                    accountIdList.add(tempAccount.getAccountId());
                }
            }
            String allAccountIds = String.join(",", accountIdList);
            return "ElectorNode{" +
                    "serviceInfo=" + serviceInfo +
                    ", accountIdList=" + allAccountIds +
                    '}';
        }
    }
}
