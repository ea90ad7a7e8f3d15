#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it when down, and creates the
# program's database, the tests' database (new on every run) and their user. Run as root.
set -euo pipefail

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ocp_monitor DEFAULT CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS ocp_monitor_test;
CREATE DATABASE ocp_monitor_test DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ocp'@'localhost' IDENTIFIED BY 'ocp';
CREATE USER IF NOT EXISTS 'ocp'@'127.0.0.1' IDENTIFIED BY 'ocp';
GRANT ALL PRIVILEGES ON ocp_monitor.* TO 'ocp'@'localhost', 'ocp'@'127.0.0.1';
GRANT ALL PRIVILEGES ON ocp_monitor_test.* TO 'ocp'@'localhost', 'ocp'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
