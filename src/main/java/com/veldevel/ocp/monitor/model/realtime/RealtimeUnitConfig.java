package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of a unit: CPU cores, memory bytes and the config's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RealtimeUnitConfig {

    private Double maxCpuCoreCount;

    private Long maxMemoryByte;

    private String name;

    /**
     * Null for a null config.
     */
    public static RealtimeUnitConfig fromObUnitConfig(ObUnitConfig config) {
        if (config == null) {
            return null;
        }
        // The arguments follow the field order that @AllArgsConstructor uses; reordering the
        // fields changes what this call sets.
        return new RealtimeUnitConfig(config.getMaxCpu(), config.getMaxMemory(), config.getName());
    }
}
