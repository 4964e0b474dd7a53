#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is absent, starts it, creates the database
# "stmt" and its user stmt/stmt, and loads the schema (tables are created only when missing).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start >/dev/null 2>&1 || true
    for i in $(seq 30); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS stmt;
  CREATE USER IF NOT EXISTS 'stmt'@'localhost' IDENTIFIED BY 'stmt';
  CREATE USER IF NOT EXISTS 'stmt'@'127.0.0.1' IDENTIFIED BY 'stmt';
  GRANT ALL ON stmt.* TO 'stmt'@'localhost';
  GRANT ALL ON stmt.* TO 'stmt'@'127.0.0.1';"
mariadb stmt < src/main/config/schema.sql
