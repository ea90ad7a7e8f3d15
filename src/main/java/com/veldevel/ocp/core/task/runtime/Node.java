package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task; a node that throws fails its task.
 */
public interface Node {

    void run(Context context) throws Exception;
}
