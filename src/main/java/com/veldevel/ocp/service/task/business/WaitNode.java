package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Node;

/**
 * A point where a task waits for the nodes before it. Nodes run in order, so when it runs they
 * have all ended and there is nothing more to do.
 */
public class WaitNode implements Node {

    @Override
    public void run(Context context) {
    }
}
