# Reads the options that DbServiceImpl appends to a db.commands.* command:
# -u user -h host -p port -d database -a alias [-c url]; the password comes in DB_PASS
pass=$DB_PASS
while getopts u:h:p:d:a:c: opt; do
	case $opt in
		u) user=$OPTARG ;;
		h) host=$OPTARG ;;
		p) port=$OPTARG ;;
		d) database=$OPTARG ;;
		a) alias=$OPTARG ;;
		c) url=$OPTARG ;;
		*) exit 2 ;;
	esac
done
