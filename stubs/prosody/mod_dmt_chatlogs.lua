-- Stand-in for the DMT server's Openfire "chatlogs" plugin (console HTTP, port 9090), the part
-- FindBackPWD uses to find back a password:
--   GET /plugins/chatlogs?username=U&validate=validate  -> U's e-mail from U's vCard (empty line
--                                                          for an unknown user or no e-mail)
--   GET /plugins/chatlogs?username=U&passwd=passwd      -> mails U's password to that e-mail over
--                                                          SMTP and answers "log" (empty line if not)
-- Answers are one line, as the plugin's println gave them (HttpAgent.HttpGetString reads one line).
-- The mail host is FindBackPWD's (smtp.163.com:25); `dmt_mail_host` in the config points it
-- at this machine's SMTP receiver for runs and tests.

local http = require "util.http";
local usermanager = require "core.usermanager";
local smtp = require "socket.smtp";

local mod_pep = module:depends("pep");
module:depends("http");

local host = module.host;
local mail_host = module:get_option_string("dmt_mail_host", "smtp.163.com");
local mail_port = 25;
local mail_from = "service@" .. host;

-- The e-mail of the user's vCard (vcard-temp is kept as PEP vcard4 by mod_vcard_legacy);
-- the home address first, as the app writes it (VCard.setEmailHome).
local function get_email(username)
	if not usermanager.user_exists(username, host) then
		return nil;
	end
	local ok, _, item = mod_pep.get_pep_service(username):get_last_item("urn:xmpp:vcard4", true);
	if not ok or not item or not item.tags[1] then
		return nil;
	end
	local found;
	for email in item.tags[1]:childtags("email") do
		local text = email:get_child_text("text");
		if text and text ~= "" then
			if email:find("parameters/type/text#") == "home" then
				return text;
			end
			found = found or text;
		end
	end
	return found;
end

local function send_password(username, email)
	local password = usermanager.get_password(username, host);
	if not password then
		return nil, "no password stored";
	end
	smtp.TIMEOUT = 10;
	return smtp.send({
		from = "<" .. mail_from .. ">";
		rcpt = "<" .. email .. ">";
		server = mail_host;
		port = mail_port;
		domain = host;
		source = smtp.message({
			headers = {
				from = mail_from;
				to = email;
				subject = "E-Xin password";
				["content-type"] = "text/plain; charset=utf-8";
			};
			body = "Account: " .. username .. "\r\nPassword: " .. password .. "\r\n";
		});
	});
end

local function handle_chatlogs(event)
	local request, response = event.request, event.response;
	local params = http.formdecode(request.url.query or "");
	if type(params) ~= "table" then
		params = {};
	end
	response.headers.content_type = "text/plain; charset=utf-8";
	local username = params.username;
	if not username or username == "" then
		return "\n";
	end
	local email = get_email(username);
	if params.validate then
		return (email or "") .. "\n";
	elseif params.passwd then
		if not email then
			module:log("info", "No e-mail for %s: password not sent", username);
			return "\n";
		end
		local ok, err = send_password(username, email);
		if not ok then
			module:log("error", "Mailing the password of %s to %s failed: %s", username, email, tostring(err));
			return "\n";
		end
		module:log("info", "Password of %s mailed to %s", username, email);
		return "log\n";
	end
	return "\n";
end

module:provides("http", {
	default_path = "/plugins/chatlogs";
	route = {
		GET = handle_chatlogs;
	};
});
