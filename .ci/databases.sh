#!/usr/bin/env bash
# Installs Debian's PostgreSQL and MariaDB if missing, starts them on loopback and creates the test
# user and database "palio" (password "palio") in each. Run as root; safe to run again.
set -euo pipefail
need=()
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
command -v mariadbd >/dev/null || need+=(mariadb-server)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main start 2>/dev/null || pg_ctlcluster "$version" main status >/dev/null
psql_do() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(psql_do "select 1 from pg_roles where rolname='palio'")" = 1 ] || psql_do "create user palio password 'palio'"
[ "$(psql_do "select 1 from pg_database where datname='palio'")" = 1 ] || psql_do "create database palio owner palio"

if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "create database if not exists palio; create user if not exists 'palio'@'localhost' identified by 'palio';
    create user if not exists 'palio'@'127.0.0.1' identified by 'palio'; grant all on palio.* to 'palio'@'localhost';
    grant all on palio.* to 'palio'@'127.0.0.1'"
