#!/bin/sh
# Usage: mysql.sh dump|restore -u user -h host -p port -d database -a alias
# Dumps the MySQL/MariaDB database to <alias>.sql in the working folder, or restores it from there.
mode=$1; shift
. "$(dirname "$0")/dbargs.sh"
export MYSQL_PWD="$pass"
if [ "$mode" = dump ]; then
	exec mysqldump --no-tablespaces -u "$user" -h "$host" -P "$port" -r "$alias.sql" "$database"
fi
exec mysql -u "$user" -h "$host" -P "$port" "$database" < "$alias.sql"
