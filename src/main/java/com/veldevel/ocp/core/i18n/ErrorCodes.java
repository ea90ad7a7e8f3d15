package com.veldevel.ocp.core.i18n;

/**
 * Codes of the errors the program reports.
 */
public enum ErrorCodes {
    COMMON_NOT_FOUND,
    OB_CLUSTER_ID_NOT_FOUND,
    OBPROXY_CLUSTER_NOT_FOUND,
    LOG_SERVICE_CLUSTER_NOT_FOUND,
    METER_REGISTER_ERROR,
    METER_UNREGISTER_ERROR,
}
