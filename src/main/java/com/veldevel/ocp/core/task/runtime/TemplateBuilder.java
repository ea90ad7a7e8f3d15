package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a template step by step, in the order the steps run.
 */
public class TemplateBuilder {

    private String name;
    private final List<Template.Step> steps = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Node node) {
        steps.add(new Template.Step(node, null));
        return this;
    }

    public TemplateBuilder andThen(Node node) {
        return addNode(node);
    }

    /**
     * The node runs once per element of the context list under contextKey.
     */
    public TemplateBuilder andThen(Node node, String contextKey) {
        steps.add(new Template.Step(node, contextKey));
        return this;
    }

    public Template build() {
        return new Template(name, List.copyOf(steps));
    }
}
