-- Local metric store: points of a series, by second and by minute.
CREATE TABLE IF NOT EXISTS `metric_data_second` (
  `series_id` BIGINT NOT NULL,
  `timestamp` BIGINT NOT NULL,
  `value` DOUBLE NOT NULL,
  PRIMARY KEY (`series_id`, `timestamp`)
);

CREATE TABLE IF NOT EXISTS `metric_data_minute` (
  `series_id` BIGINT NOT NULL,
  `timestamp` BIGINT NOT NULL,
  `value` DOUBLE NOT NULL,
  PRIMARY KEY (`series_id`, `timestamp`)
);

-- Local metric store: the series of a metric, one per set of labels (a JSON object, keys sorted).
CREATE TABLE IF NOT EXISTS `metric_series` (
  `series_id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric` VARCHAR(255) NOT NULL,
  `labels` TEXT NOT NULL,
  PRIMARY KEY (`series_id`)
);

-- Precomputed results: one window of a record's values, packed into bytes.
CREATE TABLE IF NOT EXISTS `metric_data_async` (
  `record_id` BIGINT NOT NULL,
  `timestamp` BIGINT NOT NULL,
  `data` BLOB,
  `interval` INT NOT NULL,
  `measurement_id` BIGINT NOT NULL,
  PRIMARY KEY (`record_id`, `timestamp`, `interval`, `measurement_id`)
);

CREATE TABLE IF NOT EXISTS `async_compute_metric_measurement` (
  `measurement_id` BIGINT NOT NULL,
  `measurement` VARCHAR(1024) NOT NULL,
  PRIMARY KEY (`measurement_id`),
  UNIQUE KEY `uk_measurement` (`measurement`)
);

-- Metric catalogue: classes (where groups are shown), groups (visualizations) and their metas.
CREATE TABLE IF NOT EXISTS `metric_class` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `key` VARCHAR(128) NOT NULL,
  `scope` VARCHAR(32) NOT NULL,
  `type` VARCHAR(32) NOT NULL,
  `default_dimension` VARCHAR(32) NOT NULL DEFAULT 'EMPTY',
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_metric_class_key` (`key`),
  KEY `idx_metric_class_scope_type` (`scope`, `type`)
);

CREATE TABLE IF NOT EXISTS `metric_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `class_name` VARCHAR(128) NOT NULL,
  `key` VARCHAR(128) NOT NULL,
  `type` VARCHAR(16) NOT NULL,
  `order` INT NOT NULL DEFAULT 0,
  `name` VARCHAR(256),
  `name_en` VARCHAR(256),
  `name_i18n_key` VARCHAR(256),
  `description` VARCHAR(1024),
  `description_en` VARCHAR(1024),
  `description_i18n_key` VARCHAR(256),
  `dimension` VARCHAR(32),
  `gmt_modified` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_metric_group_class_name` (`class_name`),
  KEY `idx_metric_group_key` (`key`)
);

CREATE TABLE IF NOT EXISTS `metric_meta` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `class_name` VARCHAR(128) NOT NULL,
  `group_name` VARCHAR(128) NOT NULL,
  `key` VARCHAR(256) NOT NULL,
  `name` VARCHAR(256),
  `name_en` VARCHAR(256),
  `description` VARCHAR(1024),
  `description_en` VARCHAR(1024),
  `unit` VARCHAR(64),
  `app` VARCHAR(32),
  `labels` VARCHAR(1024),
  `version_target` VARCHAR(32),
  `min_version` VARCHAR(64),
  `max_version` VARCHAR(64),
  `alarm_enabled` BOOLEAN NOT NULL DEFAULT FALSE,
  `is_built_in` BOOLEAN DEFAULT FALSE,
  `display_by_default` BOOLEAN NOT NULL DEFAULT TRUE,
  `interval` BIGINT,
  `order` INT NOT NULL DEFAULT 0,
  `dimension` VARCHAR(32),
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_metric_meta_class_group_key_dimension` (`class_name`, `group_name`, `key`, `dimension`),
  KEY `idx_metric_meta_group_name` (`group_name`),
  KEY `idx_metric_meta_key` (`key`)
);

CREATE TABLE IF NOT EXISTS `realtime_monitor_metric_meta` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric` VARCHAR(256) NOT NULL,
  `scope` VARCHAR(32) NOT NULL,
  `min_version` VARCHAR(64),
  `max_version` VARCHAR(64),
  PRIMARY KEY (`id`),
  KEY `idx_realtime_monitor_metric_meta_scope` (`scope`)
);

-- Managed resources whose versions bound the metrics shown for them.
CREATE TABLE IF NOT EXISTS `ob_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128),
  `ob_cluster_id` BIGINT,
  `ob_version` VARCHAR(64),
  `status` VARCHAR(32),
  PRIMARY KEY (`id`),
  KEY `idx_ob_cluster_status` (`status`)
);

CREATE TABLE IF NOT EXISTS `ob_zone` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  `name` VARCHAR(128) NOT NULL,
  `status` VARCHAR(32),
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_ob_zone_cluster_name` (`cluster_id`, `name`)
);

CREATE TABLE IF NOT EXISTS `ob_server` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  `zone_name` VARCHAR(128) NOT NULL,
  `ip` VARCHAR(64) NOT NULL,
  `port` INT NOT NULL,
  `status` VARCHAR(32),
  `host_id` BIGINT,
  PRIMARY KEY (`id`),
  KEY `idx_ob_server_cluster_id` (`cluster_id`)
);

-- A tenant of a cluster; ob_tenant_id is its id inside the cluster.
CREATE TABLE IF NOT EXISTS `ob_tenant` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  `ob_tenant_id` BIGINT NOT NULL,
  `name` VARCHAR(128) NOT NULL,
  `status` VARCHAR(32),
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_ob_tenant_cluster_name` (`cluster_id`, `name`)
);

CREATE TABLE IF NOT EXISTS `obproxy_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128),
  `min_version` VARCHAR(64),
  `connectable_obcluster_name` VARCHAR(128),
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `log_service_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `version` VARCHAR(64),
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `log_service_zone` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_log_service_zone_cluster_id` (`cluster_id`)
);

CREATE TABLE IF NOT EXISTS `log_service_server` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `zone_id` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_log_service_server_zone_id` (`zone_id`)
);

CREATE TABLE IF NOT EXISTS `obproxy_server` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  `ip` VARCHAR(64),
  `status` VARCHAR(32),
  `host_id` BIGINT,
  PRIMARY KEY (`id`),
  KEY `idx_obproxy_server_cluster_id` (`cluster_id`)
);

CREATE TABLE IF NOT EXISTS `binlog_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (`id`)
);

-- Exporters the service scrapes: their type (an ExporterType), host, port, path and interval.
CREATE TABLE IF NOT EXISTS `ocp_exporter` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `type` VARCHAR(32) NOT NULL,
  `host_id` BIGINT,
  `port` INT,
  `path` VARCHAR(256),
  `scrape_interval` INT NOT NULL DEFAULT 15,
  PRIMARY KEY (`id`),
  KEY `idx_ocp_exporter_type` (`type`)
);

CREATE TABLE IF NOT EXISTS `compute_vpc` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `compute_host` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `inner_ip_address` VARCHAR(64) NOT NULL,
  `status` VARCHAR(32) NOT NULL,
  `vpc_id` BIGINT,
  PRIMARY KEY (`id`)
);

-- The credential of the agent on each host: BASIC (username, password = secret) or DIGEST
-- (requests signed with the secret).
CREATE TABLE IF NOT EXISTS `agent_credential` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `host_id` BIGINT NOT NULL,
  `auth_type` VARCHAR(16) NOT NULL,
  `username` VARCHAR(128) NOT NULL,
  `secret` VARCHAR(256) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_agent_credential_host_id` (`host_id`)
);

-- Collect items (values the host agents gather), the SQL of custom ones, and metric items over them.
CREATE TABLE IF NOT EXISTS `monitor_collect_item` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(256) NOT NULL,
  `collect_interval` VARCHAR(16) NOT NULL,
  `type` VARCHAR(16) NOT NULL,
  `dimension` VARCHAR(32),
  `label` VARCHAR(1024),
  `feature` VARCHAR(32),
  `description` VARCHAR(1024),
  `description_en` VARCHAR(1024),
  `unit` VARCHAR(64),
  `has_sql_detail` BOOLEAN NOT NULL DEFAULT FALSE,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_monitor_collect_item_name` (`name`)
);

CREATE TABLE IF NOT EXISTS `monitor_collect_item_detail` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(256) NOT NULL,
  `min_ob_version` VARCHAR(64),
  `max_ob_version` VARCHAR(64),
  `collect_sql` TEXT,
  `conditions` VARCHAR(1024),
  PRIMARY KEY (`id`),
  KEY `idx_monitor_collect_item_detail_name` (`name`)
);

CREATE TABLE IF NOT EXISTS `monitor_metric_item` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric` VARCHAR(256) NOT NULL,
  `expr` TEXT,
  `collect_items` VARCHAR(2048),
  `type` VARCHAR(16) NOT NULL,
  `dimension` VARCHAR(32),
  `expr_mode` VARCHAR(32),
  `unit` VARCHAR(64),
  `description` VARCHAR(1024),
  `description_en` VARCHAR(1024),
  `description_i18n_key` VARCHAR(256),
  `min_ob_version` VARCHAR(64),
  `max_ob_version` VARCHAR(64),
  `gmt_create` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `gmt_modified` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_monitor_metric_item_metric` (`metric`),
  KEY `idx_monitor_metric_item_type` (`type`)
);

CREATE TABLE IF NOT EXISTS `monitor_metric_expr_template` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `feature` VARCHAR(32) NOT NULL,
  `template` TEXT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_monitor_metric_expr_template_feature` (`feature`)
);

-- Alarms: alarmable metrics (over a metric meta), the detect rules of alarm types (a PromQL
-- expression each) and the alarm rules of alarm types.
CREATE TABLE IF NOT EXISTS `alarm_metric` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric_meta_id` BIGINT NOT NULL,
  `name` VARCHAR(256) NOT NULL,
  `app_type` VARCHAR(32),
  `scope` VARCHAR(32),
  PRIMARY KEY (`id`),
  KEY `idx_alarm_metric_name` (`name`)
);

CREATE TABLE IF NOT EXISTS `alarm_detect_rule` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `alarm_type` VARCHAR(128) NOT NULL,
  `expression` TEXT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_detect_rule_alarm_type` (`alarm_type`)
);

CREATE TABLE IF NOT EXISTS `alarm_rule` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `alarm_type` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_rule_alarm_type` (`alarm_type`)
);

-- Alarms raised on resources: app type, scope, target (e.g. "ob=c1;obId=7;ip=10.0.0.1"), level
-- (1 the most severe), labels (a JSON object) and whether the alarm is still active.
CREATE TABLE IF NOT EXISTS `ocp_alarm` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `app_type` VARCHAR(32) NOT NULL,
  `scope` VARCHAR(32) NOT NULL,
  `target` VARCHAR(512) NOT NULL,
  `level` INT NOT NULL,
  `labels` TEXT,
  `active` BOOLEAN NOT NULL DEFAULT TRUE,
  PRIMARY KEY (`id`),
  KEY `idx_ocp_alarm_target` (`target`)
);

-- Values of a property set per resource (target type, target id), over the property's setting.
CREATE TABLE IF NOT EXISTS `hierarchy_property` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NOT NULL,
  `target_type` VARCHAR(64) NOT NULL,
  `target_id` VARCHAR(64) NOT NULL,
  `value` VARCHAR(1024),
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_hierarchy_property_target` (`name`, `target_type`, `target_id`)
);

-- Monitor dashboards of each user: data holds the dashboard with its panels as JSON; order is
-- the place in the user's list, from 1.
CREATE TABLE IF NOT EXISTS `monitor_dashboard` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `user_id` BIGINT NOT NULL,
  `uid` VARCHAR(64) NOT NULL,
  `title` VARCHAR(256) NOT NULL,
  `description` VARCHAR(1024),
  `data` MEDIUMTEXT NOT NULL,
  `order` INT NOT NULL,
  `create_time` DATETIME(3) NOT NULL,
  `update_time` DATETIME(3) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_monitor_dashboard_user_uid` (`user_id`, `uid`)
);

-- Configs that every host agent holds, by key.
CREATE TABLE IF NOT EXISTS `host_agent_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `key` VARCHAR(128) NOT NULL,
  `content` MEDIUMTEXT,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_host_agent_config_key` (`key`)
);

-- Runs of background tasks.
CREATE TABLE IF NOT EXISTS `task_instance` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(256),
  `type` VARCHAR(32) NOT NULL,
  `status` VARCHAR(32) NOT NULL,
  `start_time` DATETIME(3),
  `end_time` DATETIME(3),
  PRIMARY KEY (`id`)
);

-- Nodes of the service and their beats (epoch milliseconds).
CREATE TABLE IF NOT EXISTS `distributed_server` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `ip` VARCHAR(64) NOT NULL,
  `port` INT NOT NULL,
  `last_beat_ms` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_distributed_server_ip_port` (`ip`, `port`)
);

-- Running values of settings.
CREATE TABLE IF NOT EXISTS `config_property` (
  `key` VARCHAR(255) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (`key`)
);
