# Reads the options that DbServiceImpl appends to a db.commands.* command:
# -u user -s password -h host -p port -d database -a alias [-c url]
while getopts u:s:h:p:d:a:c: opt; do
	case $opt in
		u) user=$OPTARG ;;
		s) pass=$OPTARG ;;
		h) host=$OPTARG ;;
		p) port=$OPTARG ;;
		d) database=$OPTARG ;;
		a) alias=$OPTARG ;;
		c) url=$OPTARG ;;
		*) exit 2 ;;
	esac
done
