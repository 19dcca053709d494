-- Stand-in for the DMT server's ECG-file plugin (an Openfire plugin on the real server).
-- Keeps ECG recordings that one user sends to another, per receiver, under prosody's data path
-- (<data>/dmt_files/<receiver>/<id>), and serves FileTransManager's IQs (namespace dmt:xmpp:files):
--   list  (get): the files that wait for the asking user and were not listed before; marks them listed
--   fetch (get): path="receiver@host/id" offset length -> base64 chunk, size of the whole file
--   store (set): receiver sid name size offset + base64 chunk; when the file is complete it is moved to
--                the receiver's folder, the answer carries its path and the receiver gets a message
--                from the host (subject MESSAGE_SUBJECT_DMT_FILE, body MESSAGE_BODY_DMT_NEWFILE).
local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";
local time = require "util.time";
local base64 = require "util.encodings".base64;
local usermanager = require "core.usermanager";
local lfs = require "lfs";

local xmlns = "dmt:xmpp:files";
local max_chunk = 64 * 1024;

local files_store = module:open_store("dmt_files"); -- receiver -> { {id, name, size, from, time, listed}, ... }
local base_dir = prosody.paths.data .. "/dmt_files";
local incoming_dir = base_dir .. "/.incoming";
local uploads = {}; -- sender full JID .. "/" .. sid -> upload in progress

local function mkdir(path)
	if not lfs.attributes(path, "mode") then
		assert(lfs.mkdir(path));
	end
	return path;
end

mkdir(prosody.paths.data);
mkdir(base_dir);
mkdir(incoming_dir);

local function user_dir(username)
	return mkdir(base_dir .. "/" .. (username:gsub("[^%w%-_.]", function (c) return ("%%%02x"):format(c:byte()); end)));
end

local function now_string()
	local now = time.now();
	local secs = math.floor(now);
	return ("%s.%03d"):format(os.date("%Y-%m-%d %H:%M:%S", secs), math.floor((now - secs) * 1000));
end

local function handle_list(origin, stanza)
	local username = origin.username;
	local files = files_store:get(username) or {};
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns, action = "list" });
	local changed = false;
	for _, file in ipairs(files) do
		if not file.listed then
			reply:tag("file", { name = file.name, size = ("%d"):format(file.size), path = file.id,
				time = file.time, from = file.from }):up();
			file.listed = true;
			changed = true;
		end
	end
	if changed then
		files_store:set(username, files);
	end
	origin.send(reply);
	return true;
end

local function handle_fetch(origin, stanza, query)
	local node, host, file_id = jid.split(query.attr.path);
	if node ~= origin.username or host ~= module.host or not file_id then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "Not a file of yours"));
		return true;
	end
	local found;
	for _, file in ipairs(files_store:get(node) or {}) do
		if file.id == file_id then found = file; end
	end
	if not found then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such file"));
		return true;
	end
	local offset = tonumber(query.attr.offset) or 0;
	local length = math.min(tonumber(query.attr.length) or max_chunk, max_chunk);
	local f, err = io.open(user_dir(node) .. "/" .. found.id, "rb");
	if not f then
		module:log("error", "Cannot open %s's file %s: %s", node, found.id, err);
		origin.send(st.error_reply(stanza, "wait", "internal-server-error"));
		return true;
	end
	f:seek("set", offset);
	local data = f:read(length) or "";
	f:close();
	origin.send(st.reply(stanza):tag("query", { xmlns = xmlns, action = "fetch", path = query.attr.path,
		size = ("%d"):format(found.size), offset = ("%d"):format(offset) }):text(base64.encode(data)));
	return true;
end

local function finish_upload(upload)
	local receiver = upload.receiver;
	local file_id = id.medium();
	assert(os.rename(upload.tmp, user_dir(receiver) .. "/" .. file_id));
	local files = files_store:get(receiver) or {};
	table.insert(files, { id = file_id, name = upload.name, size = upload.size, from = upload.from,
		time = now_string(), listed = false });
	files_store:set(receiver, files);
	module:log("info", "%s stored %s (%d bytes) for %s", upload.from, upload.name, upload.size, receiver);
	module:send(st.message({ from = module.host, to = receiver .. "@" .. module.host, type = "chat", id = id.short() })
		:tag("subject"):text("MESSAGE_SUBJECT_DMT_FILE"):up()
		:tag("body"):text("MESSAGE_BODY_DMT_NEWFILE"));
	return file_id;
end

local function handle_store(origin, stanza, query)
	local attr = query.attr;
	local key = origin.full_jid .. "/" .. tostring(attr.sid);
	local offset, size = tonumber(attr.offset), tonumber(attr.size);
	local data = base64.decode(query:get_text() or "");
	if not attr.sid or not offset or not size or size < 0 or not data then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "sid, offset, size and base64 data are needed"));
		return true;
	end
	local upload = uploads[key];
	if offset == 0 then
		local node, host = jid.split(attr.receiver);
		if not node or host ~= module.host or not usermanager.user_exists(node, host) then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such receiver"));
			return true;
		end
		local name = (attr.name or ""):match("[^/\\]*$");
		if name == "" or name == "." or name == ".." then
			origin.send(st.error_reply(stanza, "modify", "bad-request", "Invalid file name"));
			return true;
		end
		if upload then os.remove(upload.tmp); end
		upload = { receiver = node, name = name, size = size, received = 0,
			from = jid.bare(origin.full_jid), tmp = incoming_dir .. "/" .. id.medium() };
		uploads[key] = upload;
		local f = assert(io.open(upload.tmp, "wb"));
		f:close();
	elseif not upload or upload.received ~= offset or upload.size ~= size then
		origin.send(st.error_reply(stanza, "cancel", "unexpected-request", "Chunk out of order"));
		return true;
	end
	if upload.received + #data > upload.size then
		os.remove(upload.tmp);
		uploads[key] = nil;
		origin.send(st.error_reply(stanza, "modify", "not-acceptable", "More data than the size"));
		return true;
	end
	local f = assert(io.open(upload.tmp, "ab"));
	f:write(data);
	f:close();
	upload.received = upload.received + #data;
	local reply_attr = { xmlns = xmlns, action = "store", sid = attr.sid, offset = ("%d"):format(upload.received) };
	if upload.received == upload.size then
		uploads[key] = nil;
		reply_attr.path = finish_upload(upload);
	end
	origin.send(st.reply(stanza):tag("query", reply_attr));
	return true;
end

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local action = query.attr.action;
	if stanza.attr.type == "get" and action == "list" then
		return handle_list(origin, stanza);
	elseif stanza.attr.type == "get" and action == "fetch" then
		return handle_fetch(origin, stanza, query);
	elseif stanza.attr.type == "set" and action == "store" then
		return handle_store(origin, stanza, query);
	end
	origin.send(st.error_reply(stanza, "cancel", "bad-request", "Unknown action"));
	return true;
end

module:hook("iq-get/host/" .. xmlns .. ":query", handle);
module:hook("iq-set/host/" .. xmlns .. ":query", handle);

-- uploads of a client that went away are dropped
module:hook("resource-unbind", function (event)
	local full_jid = event.session.full_jid;
	if not full_jid then return; end
	for key, upload in pairs(uploads) do
		if key:sub(1, #full_jid + 1) == full_jid .. "/" then
			os.remove(upload.tmp);
			uploads[key] = nil;
		end
	end
end);
