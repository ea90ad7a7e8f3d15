package com.veldevel.ocp.common.util;

import io.netty.util.NetUtil;

/**
 * Checks on IP address text.
 */
public final class IPUtils {

    private IPUtils() {
    }

    /**
     * True for an IPv6 address literal, without brackets; false for null.
     */
    public static boolean isIPV6(String ip) {
        // Null is checked first, so it gives false rather than an exception.
        return ip != null && NetUtil.isValidIpV6Address(ip);
    }
}
