package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A proxy cluster, with its servers loaded with it; minVersion is the lowest version among its
 * proxies, connectableObclusterName the database cluster it connects to.
 */
@Data
@Entity
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {

    /**
     * Name and connectableObclusterName are free text; nothing here makes either unique.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String minVersion;

    private String connectableObclusterName;

    /**
     * Loaded eagerly in id order. It is left out of toString, equals and hashCode because each
     * server points back here, which would recurse.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @OrderBy("id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ObproxyServerEntity> servers;
}
