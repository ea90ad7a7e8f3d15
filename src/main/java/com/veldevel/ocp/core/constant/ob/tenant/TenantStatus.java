package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * The state of a tenant.
 */
public enum TenantStatus {
    /**
     * A tenant is either NORMAL or LOCKED; there is no third state.
     */
    NORMAL,
    LOCKED,
}
