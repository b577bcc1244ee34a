#!/bin/bash
# Start script for this machine (no display, no printer, no outside network): stands in for a desktop session and the
# vendor's servers. Builds the program, installs the dmidecode stand-in (stubs/dmidecode), starts the stand-in server
# (stubs/server/StandInServer.java) on a free local port and runs text2barcode.App --visible under Xvfb, with a window
# manager (openbox: title bars with a close button) and a system tray host (trayer, top right), the four remote URLs
# pointed at the stand-in server.
#   bash stubs/start.sh [APP ARGS...]            Xvfb + stand-ins (e.g. bash stubs/start.sh --autorun true)
#   bash stubs/start.sh --real [APP ARGS...]     (or T2B_REAL=1) the real $DISPLAY and the real servers: no -D, no stand-ins
set -euo pipefail
cd "$(dirname "$0")/.."

REAL=${T2B_REAL:-0}
if [ "${1:-}" = "--real" ]; then REAL=1; shift; fi

SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo

# Debian packages: sudo (SysInfo runs `sudo -S dmidecode -t system`), Xvfb, fonts, a window manager and a tray host for
# the display stand-in
missing=""
command -v sudo >/dev/null || missing="$missing sudo"
if [ "$REAL" != 1 ]; then
	command -v xvfb-run >/dev/null || missing="$missing xvfb"
	command -v xauth >/dev/null || missing="$missing xauth"
	command -v fc-list >/dev/null || missing="$missing fontconfig fonts-dejavu-core"
	command -v openbox >/dev/null || missing="$missing openbox"
	command -v trayer >/dev/null || missing="$missing trayer"
fi
if [ -n "$missing" ]; then
	[ -z "$SUDO" ] || command -v sudo >/dev/null || { echo "start.sh: run as root to install:$missing" >&2; exit 1; }
	$SUDO apt-get update
	$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $missing
fi
command -v java >/dev/null && command -v mvn >/dev/null || { echo "start.sh: needs a JDK 17 and Maven (mvn)" >&2; exit 1; }

# build: classes in target/classes, the runtime classpath of the dependencies in target/runtime-classpath.txt
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
CP="target/classes:$(cat target/runtime-classpath.txt)"

if [ "$REAL" = 1 ]; then
	exec java -cp "$CP" text2barcode.App --visible "$@"
fi

# dmidecode stand-in where sudo's secure_path looks first
cmp -s stubs/dmidecode /usr/local/sbin/dmidecode || $SUDO install -m 755 stubs/dmidecode /usr/local/sbin/dmidecode
# folder of the sample templates' file printers (stubs/server/data/templates)
mkdir -p /tmp/text2barcode-printer

# stand-in server on a free local port; its first line tells the port
LOG=${TMPDIR:-/tmp}/text2barcode-stand-in-server.log
java stubs/server/StandInServer.java 0 stubs/server/data >"$LOG" 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
	grep -q '^listening ' "$LOG" && break
	kill -0 $SERVER_PID 2>/dev/null || { cat "$LOG" >&2; exit 1; }
	sleep 0.5
done
BASE=$(sed -n 's|^listening \(http://[^ ]*\)/$|\1|p' "$LOG")
[ -n "$BASE" ] || { echo "start.sh: the stand-in server did not start, see $LOG" >&2; exit 1; }
echo "stand-in server: $BASE (log: $LOG)"

# openbox and trayer on the Xvfb display before the program (Dock looks for the tray once); they end with the program
xvfb-run -a -s "-screen 0 1280x800x24" bash -c '
	openbox >/dev/null 2>&1 & WM=$!
	trayer --edge top --align right --widthtype pixel --width 60 --height 24 >/dev/null 2>&1 & TRAY=$!
	trap "kill $WM $TRAY 2>/dev/null || true" EXIT
	sleep 1
	"$@"' start.sh java \
	-Dtext2barcode.paymentsUrl="$BASE/payments/" \
	-Dtext2barcode.portalUrl="$BASE/portal/" \
	-Dtext2barcode.templatesUrl="$BASE/templates/" \
	-Dtext2barcode.freeUrl="$BASE/free.json" \
	-cp "$CP" text2barcode.App --visible "$@"
