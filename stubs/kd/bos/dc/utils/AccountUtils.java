/*
 * Stand-in for the platform's kd.bos.dc.utils.AccountUtils: the accounts of
 * the current environment, read from the settings `tenant.id` (default
 * tenant1) and `accounts` (comma separated account ids, default account1).
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    /**
     * @return a new mutable list on each call
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accountList = new ArrayList<>();
        String tenantId = System.getProperty("tenant.id", "tenant1");
        for (String accountId : System.getProperty("accounts", "account1").split(",")) {
            if (!accountId.trim().isEmpty()) {
                accountList.add(new Account(tenantId, accountId.trim()));
            }
        }
        return accountList;
    }

    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        throw new IllegalArgumentException("account not found: " + accountId);
    }

    public static TenantInfo getTenantByid(String tenantId) {
        return new TenantInfo(tenantId);
    }
}
