#!/usr/bin/env bash
# Starts, on this machine, the stand-ins for the servers the app talks to (see README):
#   prosody   - the DMT server (Openfire + its plugins): XMPP on 127.0.0.1:5222, console HTTP on 127.0.0.1:9090
#   pyftpdlib - the DMT server's FTP (DMTftp) on 127.0.0.1:21 (stubs/ftp/dmt_ftpd.py)
#   aiosmtpd  - the mail server FindBackPWD sends through, on 127.0.0.1:25 (mails land in $DMT_RUN/mail)
# Run from the project root. DMT_RUN (default /tmp/dmt-run) holds their data and logs.
set -e
RUN=${DMT_RUN:-/tmp/dmt-run}
mkdir -p "$RUN/prosody/data" "$RUN/ftp/DMTData" "$RUN/mail/cur" "$RUN/mail/new" "$RUN/mail/tmp"
export PROSODY_DIR="$RUN/prosody" PROSODY_PLUGINS="$PWD/stubs/prosody"
CFG="$PWD/stubs/prosody/prosody.cfg.lua"
[ -f "$RUN/prosody/prosody.pid" ] && kill "$(cat "$RUN/prosody/prosody.pid")" 2>/dev/null || true
[ -f "$RUN/ftp.pid" ] && kill "$(cat "$RUN/ftp.pid")" 2>/dev/null || true
[ -f "$RUN/smtp.pid" ] && kill "$(cat "$RUN/smtp.pid")" 2>/dev/null || true
sleep 1
prosody -F --config "$CFG" > "$RUN/prosody.out" 2>&1 &
# the customer-service account (Global.DMT_USER_JID)
prosodyctl --config "$CFG" register dimetek 127.0.0.1 dimetek > /dev/null 2>&1 || true
/usr/bin/python3 stubs/ftp/dmt_ftpd.py -i 127.0.0.1 -p 21 -u ftpuser -P '<FTP_PASSWORD>' -d "$RUN/ftp" > "$RUN/ftp.log" 2>&1 &
echo $! > "$RUN/ftp.pid"
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:25 -c aiosmtpd.handlers.Mailbox "$RUN/mail" > "$RUN/smtp.log" 2>&1 &
echo $! > "$RUN/smtp.pid"
for port in 5222 9090 21 25; do
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
		sleep 0.2
	done
done
echo "servers up (data in $RUN)"
