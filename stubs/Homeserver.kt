// Stand-in Matrix homeserver (stubs/): the real server is outside code that no registry here
// serves. It keeps users, rooms (state and timeline), invites, to-device messages, push rules and
// media in memory and answers, from that state, the client-server calls that the app and the
// other side of a chat make. It listens on 127.0.0.1; its server name is localhost.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class Homeserver(port: Int) {

    private class User(val id: String, val token: String) {
        val profile = HashMap<String, String>()  // displayname, avatar_url
        val rules = JSONObject().put("global", JSONObject().put("override", JSONArray())
            .put("room", JSONArray()).put("content", JSONArray()).put("sender", JSONArray())
            .put("underride", JSONArray()))
        var rulesAt = 0L
    }

    private class Room(val id: String) {
        val state = LinkedHashMap<String, JSONObject>()  // "type|stateKey" → event
        val timeline = mutableListOf<Pair<Long, JSONObject>>()
        fun membership(userId: String) =
            state["m.room.member|$userId"]?.getJSONObject("content")?.optString("membership")
    }

    private class Media(val type: String, val bytes: ByteArray)

    private val lock = Object()
    private var pos = 0L  // one stream position for events, to-device messages and push rules
    private var stopped = false
    private val users = HashMap<String, User>()
    private val rooms = LinkedHashMap<String, Room>()
    private val toDevice = mutableListOf<Triple<Long, String, JSONObject>>()
    private val media = HashMap<String, Media>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "homeserver").apply { isDaemon = true } }
        http.createContext("/") { ex ->
            val (code, body) = try { handle(ex) } catch (e: Exception) { 400 to err("M_BAD_JSON", e.toString()) }
            val bytes = if (body is Media) body.bytes else body.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", if (body is Media) body.type else "application/json")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() {
        synchronized(lock) { stopped = true; lock.notifyAll() }
        http.stop(0)
    }

    /** A client call to this server: path under /_matrix/client/v3, body JSON or bytes. */
    fun call(method: String, path: String, token: String?, body: Any? = null): JSONObject {
        val conn = URL(if (path.startsWith("/_matrix")) url + path else "$url/_matrix/client/v3$path")
            .openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(if (body is ByteArray) body else body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    private fun err(code: String, text: String) = JSONObject().put("errcode", code).put("error", text)

    private fun handle(ex: HttpExchange): Pair<Int, Any> {
        val p = ex.requestURI.rawPath.split("/").drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val body = { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        val m = ex.requestMethod
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        synchronized(lock) {
            if (p == listOf("_matrix", "client", "v3", "register") && m == "POST") {
                val id = "@${body().getString("username")}:localhost"
                if (id in users) return 400 to err("M_USER_IN_USE", "$id is taken")
                val u = User(id, UUID.randomUUID().toString()); users[id] = u
                return 200 to JSONObject().put("user_id", id).put("access_token", u.token).put("device_id", "PHONE")
            }
            val me = users.values.firstOrNull { it.token == token }
                ?: return 401 to err("M_UNKNOWN_TOKEN", "Unknown access token")
            if (p == listOf("_matrix", "media", "v3", "upload") && m == "POST") {
                val id = "m${media.size + 1}"
                media[id] = Media(ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", raw)
                return 200 to JSONObject().put("content_uri", "mxc://localhost/$id")
            }
            if (p.take(5) == listOf("_matrix", "client", "v1", "media", "thumbnail") && m == "GET") {
                val file = if (p.getOrNull(5) == "localhost") media[p.getOrNull(6)] else null
                return if (file != null) 200 to file else 404 to err("M_NOT_FOUND", "No such media")
            }
            if (p.take(3) != listOf("_matrix", "client", "v3")) return 404 to err("M_UNRECOGNIZED", "Unknown path")
            val r = p.drop(3)
            val room = if (r[0] == "rooms") rooms[r.getOrNull(1)] ?: return 404 to err("M_NOT_FOUND", "No such room") else null
            return when {
                r[0] == "sync" && m == "GET" ->
                    200 to sync(me, q["since"]?.toLongOrNull(), q["timeout"]?.toLongOrNull() ?: 0)
                r[0] == "profile" && r.size == 3 && m == "GET" -> {
                    val u = users[r[1]] ?: return 404 to err("M_NOT_FOUND", "No such user")
                    200 to JSONObject().putOpt(r[2], u.profile[r[2]])
                }
                r[0] == "profile" && r.size == 3 && m == "PUT" && r[1] == me.id -> {
                    me.profile[r[2]] = body().getString(r[2]); 200 to JSONObject()
                }
                r[0] == "createRoom" && m == "POST" -> {
                    val b = body()
                    val created = Room("!${UUID.randomUUID().toString().take(8)}:localhost").also { rooms[it.id] = it }
                    event(created, me.id, "m.room.create", JSONObject().put("creator", me.id), "", q)
                    event(created, me.id, "m.room.member", member(me.id, "join"), me.id, q)
                    if (b.has("name")) event(created, me.id, "m.room.name", JSONObject().put("name", b.getString("name")), "", q)
                    val invite = b.optJSONArray("invite") ?: JSONArray()
                    for (i in 0 until invite.length()) event(created, me.id, "m.room.member",
                        member(invite.getString(i), "invite").put("is_direct", b.optBoolean("is_direct")), invite.getString(i), q)
                    200 to JSONObject().put("room_id", created.id)
                }
                r.size == 3 && r[2] == "join" && m == "POST" -> {
                    event(room!!, me.id, "m.room.member", member(me.id, "join"), me.id, q)
                    200 to JSONObject().put("room_id", room.id)
                }
                r.size == 5 && r[2] == "send" && m == "PUT" ->
                    200 to JSONObject().put("event_id", event(room!!, me.id, r[3], body(), null, q))
                r.size in 4..5 && r[2] == "state" && m == "GET" -> {
                    val ev = room!!.state["${r[3]}|${r.getOrElse(4) { "" }}"]
                    if (ev != null) 200 to ev.getJSONObject("content") else 404 to err("M_NOT_FOUND", "No such state")
                }
                r.size in 4..5 && r[2] == "state" && m == "PUT" ->
                    200 to JSONObject().put("event_id", event(room!!, me.id, r[3], body(), r.getOrElse(4) { "" }, q))
                r[0] == "sendToDevice" && r.size == 3 && m == "PUT" -> {
                    val messages = body().getJSONObject("messages")
                    for (userId in messages.keys()) {
                        val devices = messages.getJSONObject(userId)
                        for (device in devices.keys()) toDevice.add(Triple(++pos, userId, JSONObject()
                            .put("type", r[1]).put("sender", me.id).put("content", devices.getJSONObject(device))))
                    }
                    lock.notifyAll()
                    200 to JSONObject()
                }
                r[0] == "pushrules" && r.size == 4 && (m == "PUT" || m == "DELETE") -> {
                    val global = me.rules.getJSONObject("global")
                    val old = global.optJSONArray(r[2]) ?: return 400 to err("M_INVALID_PARAM", "Unknown rule kind")
                    val kept = JSONArray((0 until old.length()).map { old.getJSONObject(it) }.filter { it.getString("rule_id") != r[3] })
                    if (m == "PUT") kept.put(JSONObject().put("rule_id", r[3]).put("enabled", true).put("default", false)
                        .put("actions", body().getJSONArray("actions")))
                    global.put(r[2], kept)
                    me.rulesAt = ++pos; lock.notifyAll()
                    200 to JSONObject()
                }
                else -> 404 to err("M_UNRECOGNIZED", "Unknown path")
            }
        }
    }

    private fun member(userId: String, membership: String) = JSONObject().put("membership", membership)
        .putOpt("displayname", users[userId]?.profile?.get("displayname"))
        .putOpt("avatar_url", users[userId]?.profile?.get("avatar_url"))

    // A timeline event (a state event with stateKey); `ts` sets origin_server_ts, as for bridges.
    private fun event(room: Room, sender: String, type: String, content: JSONObject, stateKey: String?,
                      q: Map<String, String>): String {
        val ev = JSONObject().put("event_id", "\$${UUID.randomUUID()}").put("type", type).put("sender", sender)
            .put("origin_server_ts", q["ts"]?.toLongOrNull() ?: System.currentTimeMillis()).put("content", content)
        if (stateKey != null) { ev.put("state_key", stateKey); room.state["$type|$stateKey"] = ev }
        room.timeline.add(++pos to ev)
        lock.notifyAll()
        return ev.getString("event_id")
    }

    // Called with lock held. Without since: everything so far, at once; with since: waits up to
    // timeout ms for something new.
    private fun sync(me: User, since: Long?, timeout: Long): JSONObject {
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            val after = since ?: 0
            val join = JSONObject()
            val invite = JSONObject()
            for (room in rooms.values) {
                val membership = room.membership(me.id)
                val fresh = room.timeline.filter { it.first > after }
                if (membership == "join" && fresh.isNotEmpty())
                    join.put(room.id, JSONObject().put("timeline", JSONObject().put("events", JSONArray(fresh.map { it.second }))))
                if (membership == "invite" && fresh.any { it.second.optString("state_key") == me.id }) {
                    val stripped = room.state.values.filter { it.getString("type") == "m.room.name" || it.getString("type") == "m.room.member" }
                    invite.put(room.id, JSONObject().put("invite_state", JSONObject().put("events", JSONArray(stripped))))
                }
            }
            val account = JSONArray()
            if (since == null || me.rulesAt > after) account.put(JSONObject().put("type", "m.push_rules").put("content", me.rules))
            val devices = JSONArray(toDevice.filter { it.second == me.id && it.first > after }.map { it.third })
            val left = deadline - System.currentTimeMillis()
            if (since == null || join.length() + invite.length() + account.length() + devices.length() > 0 || left <= 0 || stopped)
                return JSONObject().put("next_batch", pos.toString())
                    .put("rooms", JSONObject().put("join", join).put("invite", invite))
                    .put("account_data", JSONObject().put("events", account))
                    .put("to_device", JSONObject().put("events", devices))
            lock.wait(left)
        }
    }
}
