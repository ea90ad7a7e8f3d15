package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.entity.AgentCredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.repository.AgentCredentialRepository;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Credentials kept in metadb.
 */
@Service
public class CredentialService {

    @Autowired
    private AgentCredentialRepository agentCredentialRepository;

    /**
     * The credentials of the given targets. Host agents (AGENT, target ids are host ids) are the
     * only targets with credentials here.
     */
    public List<Credential> listCredentials(AccessTargetType targetType, List<Long> targetIds) {
        return agentCredentialRepository.findByHostIdIn(targetIds).stream()
                .map(CredentialService::toCredential)
                .collect(Collectors.toList());
    }

    private static Credential toCredential(AgentCredentialEntity entity) {
        return Credential.builder()
                .agentSecret(AgentSecret.builder()
                        .hostId(entity.getHostId())
                        .authType(entity.getAuthType())
                        .username(entity.getUsername())
                        .password(entity.getSecret())
                        .build())
                .build();
    }
}
