-- Stand-in for the unit tables of a managed database cluster, on the stand-in server that
-- ocp.stub.ob.url names: unit configs, and the units of tenants (by their id inside the cluster)
-- on servers. The stand-in UserObOperatorFactory runs this file before its first ObOperator.
CREATE TABLE IF NOT EXISTS `ob_unit_config` (
  `unit_config_id` BIGINT NOT NULL,
  `name` VARCHAR(128) NOT NULL,
  `max_cpu` DOUBLE NOT NULL,
  `max_memory` BIGINT NOT NULL,
  PRIMARY KEY (`unit_config_id`)
);

CREATE TABLE IF NOT EXISTS `ob_unit` (
  `unit_id` BIGINT NOT NULL,
  `tenant_id` BIGINT NOT NULL,
  `tenant_name` VARCHAR(128) NOT NULL,
  `svr_ip` VARCHAR(64) NOT NULL,
  `unit_config_id` BIGINT NOT NULL,
  `status` VARCHAR(32),
  PRIMARY KEY (`unit_id`)
);
