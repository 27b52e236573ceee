#!/bin/sh
# Usage: mongodb.sh dump|restore -u user -h host -p port -d database -a alias -c url
# Dumps the MongoDB database to the folder <alias> in the working folder, or restores it from
# there. The tools take no password from the environment, so the url carries the credentials.
mode=$1; shift
. "$(dirname "$0")/dbargs.sh"
if [ "$mode" = dump ]; then
	exec mongodump --uri="$url" --db="$database" --out="$alias"
fi
exec mongorestore --uri="$url" --drop "$alias"
