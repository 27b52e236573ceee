#!/bin/sh
# Usage: postgresql.sh dump|restore -u user -h host -p port -d database -a alias
# Dumps the PostgreSQL database to <alias>.sql in the working folder, or restores it from there;
# the dump drops each object before it creates it again.
mode=$1; shift
. "$(dirname "$0")/dbargs.sh"
export PGPASSWORD="$pass"
if [ "$mode" = dump ]; then
	exec pg_dump --clean --if-exists -U "$user" -h "$host" -p "$port" -f "$alias.sql" "$database"
fi
exec psql -q -v ON_ERROR_STOP=1 -U "$user" -h "$host" -p "$port" -f "$alias.sql" "$database"
