package com.veldevel.ocp.monitor.constants;

/**
 * Whether a local query may still be routed to the node that collects its resource.
 */
public enum QueryRouteType {
    /** Not routed yet: routing may send it to another node. */
    NOT_ROUTED,
    /** Already routed to the node that answers it. */
    ROUTED,
    /** Answered by this node without routing. */
    UNSET
}
