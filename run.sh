#!/usr/bin/env bash
# Runs Maven with Chrome on a Linux machine:
#   ./run.sh test [maven options]      builds and runs every test (or those that -Dtest=... names)
#   ./run.sh start [key=value,...]     runs driverTest (with settings that replace testConfig.properties)
# As root it installs Chromium, its driver, Xvfb and openbox, then runs itself as the user "runner"
# in a copy of this folder (Chrome does not start as root without --no-sandbox) and copies the
# reports, report backups and H2 databases back.
set -e
cd "$(dirname "$0")"
if [ "$(id -u)" = 0 ]; then
	if ! which chromedriver xvfb-run openbox mvn >/dev/null; then
		apt-get update -qq
		DEBIAN_FRONTEND=noninteractive apt-get install -y -qq chromium chromium-driver xvfb xauth openbox maven >/dev/null
	fi
	id runner >/dev/null 2>&1 || useradd -m runner
	work=$(mktemp -d)
	cp -a . "$work"
	chown -R runner "$work"
	status=0
	runuser -u runner -- env HOME=/home/runner "$work/run.sh" "$@" || status=$?
	if [ "$1" = start ]; then
		rm -rf reports reports_backup
		cp -a "$work/reports" "$work/reports_backup" . 2>/dev/null || true
		cp -a "$work"/db/*.db db/ 2>/dev/null || true
	fi
	rm -rf "$work"
	exit $status
fi
mkdir -p web_drivers
ln -sf /usr/bin/chromedriver web_drivers/chromedriver.exe
case "$1" in
	test) shift; goals=(test "$@") ;;
	start) shift; goals=(compile exec:java "-Dexec.args=$*") ;;
	*) echo "usage: $0 test | start [key=value,...]"; exit 2 ;;
esac
xvfb-run -a -s "-screen 0 1920x1080x24" sh -c 'openbox & sleep 1; mvn -B -ntp "$@"' sh "${goals[@]}"
