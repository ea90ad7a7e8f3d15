package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.Value;

/**
 * A named list of steps that a task runs in order.
 */
@Value
public class Template {

    String name;

    List<Step> steps;

    /**
     * A node, run once, or once per element of the context list under contextKey when that is set.
     */
    @Value
    public static class Step {

        Node node;

        String contextKey;
    }
}
