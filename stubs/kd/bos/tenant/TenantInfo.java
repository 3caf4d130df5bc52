/*
 * Stand-in for the platform's kd.bos.tenant.TenantInfo.
 */
package kd.bos.tenant;

public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
