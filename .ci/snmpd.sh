#!/usr/bin/env bash
# Installs Debian's snmpd and snmp tools if missing and starts snmpd on udp 127.0.0.1:16161 with its
# config under /tmp/snmpd-test: communities public (read) and private (write), v3 users authPrivUser
# (SHA authpass123, AES privpass123), authUser (SHA authpass123) and noAuthUser. Run as root; safe to run again.
set -euo pipefail
port=16161
dir=/tmp/snmpd-test
if ! command -v snmpd >/dev/null || ! command -v snmptrap >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq snmpd snmp >/dev/null
fi
answers() { snmpget -v 2c -c public -t 1 -r 0 127.0.0.1:$port 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1; }
answers && exit 0
mkdir -p $dir/persist
# no agentAddress (the address is on the command line) and no sysLocation/sysContact (they would not be writable)
cat > $dir/agent.conf <<EOF
rocommunity public 127.0.0.1
rwcommunity private 127.0.0.1
createUser authPrivUser SHA authpass123 AES privpass123
createUser authUser SHA authpass123
createUser noAuthUser
rouser authPrivUser priv
rouser authUser auth
rouser noAuthUser noauth
EOF
SNMP_PERSISTENT_DIR=$dir/persist MIBS= snmpd -C -c $dir/agent.conf -Lf $dir/snmpd.log -p $dir/snmpd.pid udp:127.0.0.1:$port
for _ in $(seq 30); do answers && exit 0; sleep 1; done
echo "snmpd does not answer on 127.0.0.1:$port (see $dir/snmpd.log)" >&2
exit 1
