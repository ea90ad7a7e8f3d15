package com.veldevel.ocp.core.distributed.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes an event in this node's Spring context, to this node's listeners only.
 */
@Component
public class DistributedEventPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Listeners run as Spring dispatches them, on the caller's thread unless Spring is set up
     * otherwise. Other nodes never receive the event.
     */
    public void publishEvent(Object event) {
        applicationEventPublisher.publishEvent(event);
    }
}
