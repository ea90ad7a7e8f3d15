/*
 * Starts the Spring Boot application, registering every component found under the com.veldevel.ocp
 * package tree.
 */
package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.veldevel.ocp")
public class OcpMonitorApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpMonitorApplication.class, args);
    }
}
