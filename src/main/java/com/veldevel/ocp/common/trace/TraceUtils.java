package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * The trace id of the current thread, kept in the logging MDC under "traceId".
 */
public final class TraceUtils {

    private static final String TRACE_ID_KEY = "traceId";

    private TraceUtils() {
    }

    /**
     * The thread's trace id; a thread without one gets a new id, which later calls return too.
     */
    public static String getTraceId() {
        String traceId = MDC.get(TRACE_ID_KEY);
        if (traceId == null) {
            // The id is 32 hex characters. The MDC is per thread, so a pooled thread keeps this id
            // until it is removed.
            traceId = UUID.randomUUID().toString().replace("-", "");
            MDC.put(TRACE_ID_KEY, traceId);
        }
        return traceId;
    }
}
