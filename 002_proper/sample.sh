#!/bin/sh
# Creates the role "sample" (password PASSWORD), the database "sample" owned by it and the tables of
# sample.sql, owned by the role. Run as root with the PostgreSQL cluster started; running it again
# changes nothing.
set -e
sql="$(cd "$(dirname "$0")" && pwd)/sample.sql"
cd /
psql() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; }
psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'sample'" | grep -q 1 ||
  psql -c "CREATE ROLE sample LOGIN PASSWORD 'PASSWORD'"
psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'sample'" | grep -q 1 ||
  psql -c "CREATE DATABASE sample OWNER sample"
psql -d sample -c "SET client_min_messages = warning" -c "SET ROLE sample" -f - < "$sql"
