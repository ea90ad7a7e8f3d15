package com.veldevel.ocp.compute.host.model;

import lombok.Value;

/**
 * A host told by its inner IP address; equal when the addresses are.
 */
@Value
public class HostIdentity {

    String innerIpAddress;
}
