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
