/*
 * MapStruct generates the implementation, copying id, key and content between the host agent
 * config entity and its model.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigEntity;
import com.veldevel.ocp.core.property.HostAgentConfig;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps host entities to models and back, property by name.
 */
@Mapper
public interface HostMapper {

    /**
     * Shared instance from MapStruct's factory, usable without Spring injection.
     */
    HostMapper INSTANCE = Mappers.getMapper(HostMapper.class);

    HostAgentConfig toHostAgentConfig(HostAgentConfigEntity entity);

    HostAgentConfigEntity toHostAgentConfigEntity(HostAgentConfig model);
}
