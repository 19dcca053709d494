-- Stand-in for the DMT server (Openfire + its plugins): Debian's prosody on this machine.
-- stubs/servers.sh starts it with PROSODY_DIR set to a scratch folder.
local dir = os.getenv("PROSODY_DIR") or "/tmp/dmt-prosody"
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
run_as_root = true
daemonize = false
log = { info = dir .. "/prosody.log" }
plugin_paths = { os.getenv("PROSODY_PLUGINS") or "stubs/prosody" }
modules_enabled = { "roster", "saslauth", "disco", "register", "vcard_legacy", "ping", "posix",
	"http", "dmt_chatlogs", "dmt_files" }
modules_disabled = { "tls", "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
http_ports = { 9090 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
dmt_mail_host = "127.0.0.1" -- FindBackPWD's smtp.163.com: the SMTP receiver started by stubs/servers.sh
VirtualHost "127.0.0.1"
