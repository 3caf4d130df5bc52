/*
 * Stand-in for the platform's kd.bos.dc.api.model.Account: a data center
 * account (one database) of a tenant.
 */
package kd.bos.dc.api.model;

public class Account {

    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return accountId;
    }
}
