package com.veldevel.ocp.monitor.query.util;

import com.veldevel.ocp.common.concurrency.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of daemon threads named by the prefix, for the queries of one batch; an empty batch
 * gets one thread.
 */
public class MetricQueryExecutor extends ThreadPoolExecutor {

    public MetricQueryExecutor(int coreSize, String threadNamePrefix) {
        // Core and max sizes are equal, so the pool neither grows nor shrinks. The unbounded queue
        // holds queries beyond the thread count, and a size below 1 becomes 1.
        super(Math.max(coreSize, 1), Math.max(coreSize, 1), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory(threadNamePrefix));
    }
}
