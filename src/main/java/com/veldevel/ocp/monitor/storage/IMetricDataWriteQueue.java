/*
 * Contract for a queue of ValueNode items offered one at a time and polled in batches.
 */
package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.monitor.model.storage.ValueNode;

import java.util.LinkedList;

public interface IMetricDataWriteQueue {

    boolean offer(ValueNode node);

    LinkedList<ValueNode> poll(int batchSize);

    int size();

}
