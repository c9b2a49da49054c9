#!/bin/bash
# Installs (from Debian's packages, when missing) and starts MariaDB, Redis and memcached on 127.0.0.1,
# then loads src/main/resources/schema.sql. Safe to run again: running servers are left as they are.
set -e
cd "$(dirname "$0")/.."
need=""
command -v mariadbd >/dev/null || command -v mysqld >/dev/null || need="$need mariadb-server"
command -v redis-server >/dev/null || need="$need redis-server"
command -v memcached >/dev/null || need="$need memcached"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save "" >/dev/null
pgrep -f 'memcached.*-p 11211' >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11211 -m 64
# the backup tier of MixedMcTemplate
pgrep -f 'memcached.*-p 11212' >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11212 -m 16
# the interactions' own memcached (graph.memcached.interaction.servers)
pgrep -f 'memcached.*-p 11213' >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11213 -m 16
for i in $(seq 1 20); do redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break; sleep 0.5; done

mysql -uroot < src/main/resources/schema.sql
