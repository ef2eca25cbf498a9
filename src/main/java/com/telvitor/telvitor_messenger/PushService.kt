/*
 * Runs a foreground service whose one daemon thread long-polls the Matrix /sync endpoint and turns
 * each batch into Android notifications for messages, invites and incoming calls. On each pass the
 * loop rereads the mute, name, request and sound settings from the shared preferences. It then
 * fetches a batch, applies push-rule mutes, and passes the rooms to the invite, call and message
 * handlers before it saves the since cursor. Message lines collect per room in a shared unread map
 * and are shown as one card per room, keyed by the room id hash. Encrypted events first appear as
 * placeholders, which rememberPlain and the single scheduler thread later fill with decrypted
 * text; companion methods let other code clear call and chat cards and rebuild the per-chat sound
 * channels.
 */
package com.telvitor.telvitor_messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Foreground-сервис: постоянный long-poll /sync к Matrix и уведомления
 * о сообщениях, приглашениях и входящих звонках.
 */
class PushService : Service() {

    /**
     * The sync loop checks this on every pass, while onStartCommand and onDestroy write it on the
     * main thread. It is volatile so the worker sees the change and exits once its current request
     * or sleep ends.
     */
    @Volatile
    private var running = false
    /**
     * Handle to the daemon sync thread. onStartCommand creates it only while running is false, so
     * repeated start commands do not start a second loop.
     */
    private var worker: Thread? = null

    // комнаты без уведомлений (room_id -> до какого момента: 0 = навсегда)
    @Volatile
    private var muted: Map<String, Long> = emptyMap()

    // комната -> звук уведомления (uri)
    @Volatile
    private var sounds: Map<String, String> = emptyMap()

    // комната -> (ЛС?, имя чата)
    @Volatile
    private var chatNames: Map<String, Pair<Boolean, String>> = emptyMap()

    // roomId|sender -> имя отправителя
    private val senderNames = ConcurrentHashMap<String, String>()

    /**
     * Filled by loadNames from the "s" and "q" flags. New lines in these rooms produce a single
     * status card instead of a message stack.
     */
    private val statusRooms = Collections.synchronizedSet(mutableSetOf<String>())  // статусы
    /**
     * Holds the rooms flagged "q" in loadNames; it is only ever filled together with statusRooms.
     * Their lines are still stored in unread, but handleSync posts no card for them.
     */
    private val quietStatusRooms = Collections.synchronizedSet(mutableSetOf<String>())  // статусы без уведомлений
    /**
     * loadRequests replaces the whole set on each pass, so notifyMessage on another thread sees
     * either the old set or the new one, never a half-built set.
     */
    @Volatile
    private var requestRooms: Set<String> = emptySet()  // комнаты-запросы → тихий канал

    /**
     * Keyed like senderNames. Only successful downloads are stored, and nothing here removes
     * entries, so a failed avatar is requested again on the next event.
     */
    private val avatarCache = ConcurrentHashMap<String, Bitmap>()  // roomId|sender → круглая аватарка

    /**
     * The same preferences file that syncLoop and the companion helpers read, so settings written
     * by the app are picked up on the next loop pass.
     */
    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Expects one "roomId|until" pair per line. Lines without exactly two parts are dropped, and a
     * non-numeric until becomes 0, which isMuted treats as forever. For example, "!r:h|abc" gives
     * !r:h → 0.
     */
    private fun loadMuted() {
        val raw = prefs().getString("muted", "") ?: ""
        muted = raw.split("\n").mapNotNull {
            val p = it.split("|"); if (p.size == 2) p[0] to (p[1].toLongOrNull() ?: 0L) else null
        }.toMap()
    }

    /**
     * obnovitKanalyChatov runs only when at least one custom sound exists; with an empty map the
     * stored channels are left as they are.
     */
    private fun loadSounds() {
        sounds = zvukiChatov(this)
        if (sounds.isNotEmpty()) obnovitKanalyChatov(this)
    }

    /**
     * Defaults to true when the key is absent. It is read fresh on every call, so a change applies
     * to the very next event.
     */
    private fun showPreview() = prefs().getBoolean("preview", true)

    /**
     * Each line is roomId, flag and name joined by SEP. Flag "1" marks a DM; "s" and "q" mark
     * status and quiet-status rooms; any other flag means a regular chat. An empty string returns
     * early and keeps the previous names and status sets.
     */
    private fun loadNames() {
        val raw = prefs().getString("names", "") ?: return
        if (raw.isEmpty()) return
        val m = mutableMapOf<String, Pair<Boolean, String>>()
        for (line in raw.split("\n")) {
            val p = line.split(SEP)
            if (p.size == 3) {
                m[p[0]] = (p[1] == "1") to p[2]
                // Setting a room to "s" removes it from the quiet set, so switching it from "q" to
                // "s" turns its card back on. Rooms missing from the string keep their old status
                // membership.
                if (p[1] == "s") { statusRooms.add(p[0]); quietStatusRooms.remove(p[0]) }
                else if (p[1] == "q") { statusRooms.add(p[0]); quietStatusRooms.add(p[0]) }
                else { statusRooms.remove(p[0]); quietStatusRooms.remove(p[0]) }
            }
        }
        // Replacing the map drops titles that roomTitle cached in memory since the last pass; they
        // are fetched again when next needed.
        chatNames = m
    }

    /**
     * One room id per line; blank lines are ignored.
     */
    private fun loadRequests() {
        val raw = prefs().getString("requests", "") ?: ""
        requestRooms = raw.lines().filter { it.isNotBlank() }.toSet()
    }

    /**
     * A stored value of 0 means forever; any other value is compared with the wall clock. For
     * example, until = now + 3600000 stays muted for an hour. Expired entries remain in the map
     * but return false.
     */
    private fun isMuted(roomId: String): Boolean {
        val until = muted[roomId] ?: return false
        return until == 0L || System.currentTimeMillis() < until
    }

    /**
     * Приглушённые комнаты из account_data m.push_rules: правила override и room
     * с rule_id = room_id. Правило включено и несёт
     * ТОЛЬКО dont_notify/coalesce → комната приглушена навсегда.
     */
    private fun applyPushRules(json: JSONObject) {
        val events = json.optJSONObject("account_data")?.optJSONArray("events") ?: return
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            if (ev.optString("type") != "m.push_rules") continue
            val global = ev.optJSONObject("content")?.optJSONObject("global") ?: continue
            // The new map starts only from timed mutes. A room whose permanent rule was removed
            // from the push rules therefore loses its permanent mute on this pass.
            val map = LinkedHashMap<String, Long>()
            // временные mute (с конечным сроком) сохраняем
            muted.forEach { (rid, until) -> if (until != 0L) map[rid] = until }
            for (key in listOf("override", "room")) {
                val arr = global.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val r = arr.optJSONObject(j) ?: continue
                    // A rule without an "enabled" field counts as enabled.
                    if (!r.optBoolean("enabled", true)) continue
                    val id = r.optString("rule_id")
                    if (!id.startsWith("!")) continue  // только правила комнат (!roomId)
                    val actions = r.optJSONArray("actions")
                    // Counts actions other than dont_notify and coalesce. optString returns an
                    // object element such as a set_tweak as its JSON text, so it counts here.
                    // Example: ["dont_notify"] gives 0 and mutes the room; ["notify"] gives 1 and
                    // does not; a missing or empty array also gives 0.
                    var others = 0
                    if (actions != null) for (k in 0 until actions.length()) {
                        val a = actions.optString(k)
                        if (a != "dont_notify" && a != "coalesce") others++
                    }
                    if (others == 0) map[id] = 0L  // включено + ничего кроме «не слать» → mute навсегда
                }
            }
            // Бессрочные mute всегда переписываются из правил.
            muted = map
            // Written back in loadMuted's format, so the next pass reads the same map. Batches
            // without an m.push_rules event leave the stored mutes unchanged.
            prefs().edit().putString("muted",
                muted.entries.joinToString("\n") { "${it.key}|${it.value}" }).apply()
        }
    }

    /**
     * Any action other than ACTION_STOP, including a null intent on a sticky restart, takes the
     * start path. startForeground runs on every start call, but the thread is created only once.
     * START_STICKY asks the system to restart the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                running = false
                // Removes the ongoing notification together with the foreground state before the
                // service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        createChannels()
        startForeground(ONGOING_ID, ongoingNotification())
        // Publishing the instance lets the static rememberPlain call updateCard on this service.
        instance = this
        if (!running) {
            running = true
            // As a daemon thread, the loop never keeps the process alive on its own.
            worker = thread(isDaemon = true) { syncLoop() }
        }
        return START_STICKY
    }

    /**
     * Clearing running lets the loop exit after its current request or sleep. The instance is
     * cleared only if it still points to this service, so a newer instance is not unset.
     */
    override fun onDestroy() {
        running = false
        if (instance == this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs only on API 26 and later, where channels exist. Calling createNotificationChannel again
     * with an existing id does not reset a sound or importance the user has changed.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val service = NotificationChannel(CHANNEL_ONGOING, "Работа в фоне",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Связь с сервером, чтобы приходили сообщения"
                setShowBadge(false)
            }
            nm.createNotificationChannel(service)
            // старые каналы сообщений и звонка
            nm.deleteNotificationChannel(CHANNEL_MESSAGES_OLD)
            nm.deleteNotificationChannel(CHANNEL_INCOMING_CALL_OLD)
            // тихий канал запросов от незнакомых
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_REQUESTS, "Запросы от незнакомых",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Первое сообщение от человека, которому вы не отвечали"
                    setSound(null, null)   // тихо в шторке
                    enableVibration(false) // без вибрации
                })
            val chat = NotificationChannel(CHANNEL_MESSAGES, "Сообщения",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Новые сообщения и звонки"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                enableVibration(true)
                // The pattern is: no delay, vibrate 200 ms, pause 120 ms, vibrate 200 ms.
                vibrationPattern = longArrayOf(0, 200, 120, 200)
                enableLights(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(chat)
            val call = NotificationChannel(CHANNEL_INCOMING_CALL, "Входящий звонок",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Кто-то звонит вам в I'm"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
                enableVibration(true); enableLights(true)
                // The pattern is: no delay, then three 700 ms pulses separated by 600 ms pauses.
                vibrationPattern = longArrayOf(0, 700, 600, 700, 600, 700)
                setShowBadge(false)
                // A SecurityException here is ignored, so the call channel is still created.
                try { setBypassDnd(true) } catch (_: SecurityException) {}
            }
            nm.createNotificationChannel(call)
        }
    }

    /**
     * The request code is the room id's hash, so each room gets its own PendingIntent. With
     * FLAG_UPDATE_CURRENT, a shared code would overwrite the extras of the others. A null room
     * uses 0, which the ongoing card and the verification card share.
     */
    private fun openAppIntent(roomId: String? = null): PendingIntent {
        // Штатный launch-intent пакета, иначе MainActivity.
        val i = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (roomId != null) i.putExtra(EXTRA_ROOM, roomId)
        return PendingIntent.getActivity(this, roomId?.hashCode() ?: 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The persistent card that startForeground requires; it uses minimum priority so it stays out
     * of the way.
     */
    private fun ongoingNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setContentTitle("I'm")
            .setContentText("Готов принимать сообщения")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .build()

    /**
     * Chooses the channel in order: a request room uses the quiet channel even if it has a custom
     * sound; a room with a sound URI uses its own kanalChataId channel; anything else uses
     * CHANNEL_MESSAGES. Posting again with the same id replaces the earlier card.
     */
    private fun notifyMessage(
        id: Int,
        sender: String,
        text: String,
        roomId: String? = null,
        // несколько строк → InboxStyle
        lines: List<String> = emptyList(),
        // круглый аватар отправителя/комнаты
        avatar: Bitmap? = null,
        // обновление уже показанной карточки без звука/вибрации
        alertOnce: Boolean = false
    ) {
        // запросы — тихий канал; свой звук чата — отдельный канал; остальное — общий.
        val isRequest = roomId != null && roomId in requestRooms
        // Non-null only when roomId is non-null and not a request, so the roomId!! below always
        // has a value.
        val snd = if (isRequest || roomId == null) null else sounds[roomId]
        val channel = when {
            isRequest -> CHANNEL_REQUESTS
            snd != null -> kanalChataId(roomId!!, snd)
            else -> CHANNEL_MESSAGES
        }
        val builder = NotificationCompat.Builder(this, channel)
            .setContentTitle(sender)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setPriority(if (isRequest) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            // свой звук → только вибрация и свет по умолчанию; иначе всё по умолчанию.
            .setDefaults(if (isRequest) 0
                else if (snd != null) (NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
                else NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(roomId))
            .setLargeIcon(avatar)
            .setOnlyAlertOnce(alertOnce)
        // Before API 26 channels carry no sound, so the custom URI is set on the notification
        // itself; a URI that fails to parse is ignored.
        if (snd != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // до Android 8 звук задаётся в самом уведомлении
            try { builder.setSound(Uri.parse(snd)) } catch (_: Exception) {}
        }
        if (lines.size > 1) {
            val style = NotificationCompat.InboxStyle().setBigContentTitle(sender)
            lines.takeLast(6).forEach { style.addLine(it) }
            if (lines.size > 6) style.setSummaryText("и ещё ${lines.size - 6}")
            builder.setStyle(style)
            // бейдж = число сообщений в стопке
            builder.setNumber(lines.size)
        } else {
            // A single line is shown expanded with BigTextStyle, and the badge is set to 1.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            builder.setNumber(1)
        }
        getSystemService(NotificationManager::class.java).notify(id, builder.build())
    }

    // имя группы: из кэша или из m.room.name
    private fun roomTitle(roomId: String, token: String, homeserver: String): String? {
        chatNames[roomId]?.let { return it.second }
        val got = apiString(
            "$homeserver/_matrix/client/v3/rooms/${enc(roomId)}/state/m.room.name",
            token, "name")
        if (!got.isNullOrEmpty() && !isBridgeServiceRoom(got)) {
            // Builds a new map instead of changing the old one, so readers of the volatile field
            // never see a partial update. The entry lasts until the next loadNames with non-empty
            // data.
            chatNames = chatNames + (roomId to (false to got))
            return got
        }
        return null
    }

    // служебные комнаты мостов
    private fun isBridgeServiceRoom(name: String): Boolean {
        // The match ignores case. The first two phrases match anywhere in the name; the last two
        // must equal the whole name.
        val low = name.lowercase()
        return "bridge bot" in low || "bridge status" in low
            || low == "telegram bridge" || low == "whatsapp bridge"
    }

    // имя отправителя: ник в комнате, иначе displayname профиля, иначе красивый id
    private fun senderTitle(roomId: String, sender: String, token: String, homeserver: String): String {
        val key = "$roomId|$sender"
        senderNames[key]?.let { return it }
        val name = apiString(
            "$homeserver/_matrix/client/v3/rooms/${enc(roomId)}/state/m.room.member/${enc(sender)}",
            token, "displayname")
            ?: apiString("$homeserver/_matrix/client/v3/profile/${enc(sender)}/displayname",
                token, "displayname")
            ?: ""
        val resolved = if (name.isEmpty()) prettyId(sender) else name
        senderNames[key] = resolved
        return resolved
    }

    // красивый ник для мостовых гостей (@telegram_123 → Telegram 123; @whatsappbot → WhatsApp);
    // остальное — локальная часть без домена.
    private fun prettyId(userId: String?): String {
        // Strips "@" and everything from the first ":" onward. For example, "@user1:host" gives
        // "user1", and null gives "".
        val local = userId.orEmpty().removePrefix("@").substringBefore(":")
        return when {
            local.startsWith("telegram_") -> "Telegram " + local.removePrefix("telegram_")
            local == "telegrambot" -> "Telegram"
            local.startsWith("whatsapp_") -> "WhatsApp " + local.removePrefix("whatsapp_")
            local == "whatsappbot" -> "WhatsApp"
            else -> local
        }
    }

    /**
     * URLEncoder does form encoding. In a room id like "!abc:host", the "!" becomes %21 and the
     * ":" becomes %3A, which is what the path segments need.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    // аватар: m.room.avatar → m.room.member.avatar_url → profile.avatar_url; круглая миниатюра
    private fun avatarFor(roomId: String, sender: String, token: String, homeserver: String): Bitmap? {
        val key = "$roomId|$sender"
        avatarCache[key]?.let { return it }
        val mxc = apiString("$homeserver/_matrix/client/v3/rooms/${enc(roomId)}/state/m.room.avatar", token, "url")
            ?: apiString("$homeserver/_matrix/client/v3/rooms/${enc(roomId)}/state/m.room.member/${enc(sender)}", token, "avatar_url")
            ?: apiString("$homeserver/_matrix/client/v3/profile/${enc(sender)}/avatar_url", token, "avatar_url")
            ?: return null
        val raw = downloadThumbnail(mxc, token, homeserver) ?: return null
        val mini = circleCrop(raw)
        avatarCache[key] = mini
        return mini
    }

    /** Миниатюра mxc → Bitmap через v1 media API с Bearer; null при любой ошибке. */
    private fun downloadThumbnail(mxc: String?, token: String, homeserver: String): Bitmap? {
        val body = mxc?.removePrefix("mxc://") ?: return null
        val server = body.substringBefore("/")
        val media = body.substringAfter("/", "")
        if (server.isEmpty() || media.isEmpty()) return null
        // Uses the authenticated v1 media endpoint, which needs the bearer token. It asks for a
        // 192×192 cropped thumbnail.
        val url = "$homeserver/_matrix/client/v1/media/thumbnail/$server/$media" +
            "?width=192&height=192&method=crop"
        return try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            // decodeStream returns null for data it cannot decode, so this function can also
            // return null after a 200 response.
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect(); bmp
        } catch (_: Exception) { null }
    }

    /** Круглая обрезка квадрата по центру (аватар в шторке). */
    private fun circleCrop(src: Bitmap): Bitmap {
        // Takes the largest centred square. For a 300×200 source: size is 200, the shader shifts
        // by -50 horizontally and 0 vertically, and a circle of radius 100 is drawn at (100,100).
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        val shader = android.graphics.BitmapShader(src,
            android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
        val m = android.graphics.Matrix().apply {
            setTranslate(-(src.width - size) / 2f, -(src.height - size) / 2f) }
        shader.setLocalMatrix(m)
        paint.shader = shader
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    // GET Matrix → одно поле ответа (или null при любой ошибке).
    private fun apiString(url: String, token: String, field: String): String? {
        // An empty field becomes null, so callers' ?: chains fall through to the next source. A
        // non-200 status, a network error or a JSON error also yields null.
        return try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            JSONObject(text).optString(field).ifEmpty { null }
        } catch (_: Exception) { null }
    }

    /**
     * Maps msgtype to a short label. An m.audio with the voice key becomes the voice label. A
     * missing or unknown msgtype uses the body, or "Новое сообщение" when the body is empty; a
     * null content gives that default text.
     */
    private fun describe(content: JSONObject?): String {
        val body = content?.optString("body").orEmpty()
        return when (content?.optString("msgtype")) {
            "m.image" -> "📷 Фото"
            "m.video" -> "🎬 Видео"
            "m.file" -> "📄 " + body.ifEmpty { "Файл" }
            "m.location" -> "📍 Местоположение"
            "m.audio" -> if (content?.has("org.matrix.msc3245.voice") == true)
                    "🎤 Голосовое" else "🎵 Аудио"
            else -> body.ifEmpty { "Новое сообщение" }
        }
    }

    // приглашения: статус-комнаты пропускаем, от мостов принимаем сами, остальные показываем
    private fun notifyInvites(rooms: JSONObject, me: String?, token: String, homeserver: String) {
        // Goes through each invited room's stripped state. Status rooms are skipped; invites from
        // bridge users on the same server are joined without a card; every other invite gets a
        // card.
        val invites = rooms.optJSONObject("invite") ?: return
        val ids = invites.keys()
        while (ids.hasNext()) {
            val roomId = ids.next()
            val room = invites.optJSONObject(roomId) ?: continue
            val events = room.optJSONObject("invite_state")?.optJSONArray("events") ?: continue
            var isStatus = false
            var bridge = false
            var senderName = ""
            for (i in 0 until events.length()) {
                val ev = events.optJSONObject(i) ?: continue
                val type = ev.optString("type")
                // A room counts as a status room if it has the custom status event type or one of
                // the status room names checked below.
                if (type == "com.im.status_broadcast") isStatus = true
                if (type == "m.room.name") {
                    val n = ev.optJSONObject("content")?.optString("name")
                    if (n == "I'm Status" || n?.contains("Status Broadcast") == true) isStatus = true
                    if (n == "Telegram Stories") isStatus = true
                }
                // Looks only at member events for other users, or at all of them when me is null.
                // The first non-empty displayname in invite_state order becomes the card title.
                if (type == "m.room.member" && (me == null || ev.optString("state_key") != me)) {
                    // A bridge needs both a bridge-style id and the same server as me. With me
                    // null, sameServer returns false, so no auto-join happens.
                    val s = ev.optString("sender"); if (isBridgeUser(s) && sameServer(s, me)) bridge = true
                    val dn = ev.optJSONObject("content")?.optString("displayname"); if (!dn.isNullOrEmpty() && senderName.isEmpty()) senderName = dn
                }
            }
            if (isStatus) continue
            if (bridge) { joinRoom(roomId, token, homeserver); continue }
            // Uses the room id hash as the notification id, which is the same id showChat uses.
            // Messages arriving later in that room replace the invite card.
            notifyMessage(roomId.hashCode(), senderName.ifEmpty { "Новый собеседник" }, "Хочет с вами переписываться", roomId)
        }
    }

    // пользователи мостов и ботов
    private fun isBridgeUser(userId: String?): Boolean {
        // Matches the local part of the user id. "@whatsapp_5:host" and "@maxbot:host" match;
        // "@max:host" does not.
        val local = userId.orEmpty().removePrefix("@").substringBefore(':')
        return local.startsWith("telegram") || local.startsWith("whatsapp") ||
            local.startsWith("max_") || local == "maxbot" || local.startsWith("bot.")
    }

    // мосты живут на нашем же сервере: сверяем серверную часть id
    private fun sameServer(userId: String?, me: String?): Boolean {
        // Takes everything after the first ":". For example, "@a:srv:8448" gives "srv:8448". An
        // empty server part never matches.
        val server = userId.orEmpty().substringAfter(':', "")
        val own = me.orEmpty().substringAfter(':', "")
        return server.isNotEmpty() && server == own
    }

    private fun joinRoom(roomId: String, token: String, homeserver: String) {
        try {
            // Only this URL trims a trailing "/" from the homeserver; the other requests join the
            // string as it is.
            val url = "${homeserver.trimEnd('/')}/_matrix/client/v3/rooms/${java.net.URLEncoder.encode(roomId, "UTF-8")}/join"
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 15_000; conn.readTimeout = 20_000
            conn.outputStream.use { it.write("{}".toByteArray()) }
            // The response code is only logged; this method does not act on a non-success status.
            val code = conn.responseCode; conn.disconnect()
            android.util.Log.i("im.push", "приглашение от моста принято ($roomId): $code")
        } catch (e: Exception) {
            android.util.Log.w("im.push", "не принял приглашение $roomId: ${e.message}")
        }
    }

    /** m.call.* в комнате: входящий INVITE → уведомление-звонок, ответ/отбой/отказ → стоп. */
    private fun handleCalls(roomId: String, events: JSONArray, userId: String?, token: String, homeserver: String) {
        // Only m.call.* events are handled. When call_id is missing, the room id stands in as the
        // key for ringing.
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            val type = ev.optString("type")
            if (!type.startsWith("m.call.")) continue
            val content = ev.optJSONObject("content") ?: continue
            val callId = content.optString("call_id").ifEmpty { roomId }
            when (type) {
                "m.call.invite" -> {
                    // Skipped in three cases: the invite is the user's own, the app is in the
                    // foreground, or the call has already expired.
                    if (ev.optString("sender") == userId) continue        // свой исходящий
                    if (MainActivity.visible) continue                    // UI покажет
                    val lifetime = content.optLong("lifetime", 60000)
                    // Example: lifetime 60000 and an event 20 s old give age 20000, so the card
                    // times out after 40000 ms. At 58 s old, the remaining 2000 ms is raised to
                    // 5000. A missing origin_server_ts counts as 0, so the age exceeds the
                    // lifetime and the invite is skipped.
                    val age = System.currentTimeMillis() - ev.optLong("origin_server_ts", 0)
                    if (age > lifetime) continue                          // уже отзвонило
                    val sender = ev.optString("sender")
                    val who = senderTitle(roomId, sender, token, homeserver)
                    // The call counts as video when the offer's SDP contains an "m=video" media
                    // line.
                    val video = content.optJSONObject("offer")?.optString("sdp")?.contains("m=video") == true
                    notifyIncomingCall(callId, who.ifEmpty { "Неизвестный" },
                        if (video) "Входящий видеозвонок" else "Входящий звонок", roomId,
                        (lifetime - age).coerceAtLeast(5000),
                        avatarFor(roomId, sender, token, homeserver))
                }
                "m.call.answer", "m.call.hangup", "m.call.reject", "m.call.select_answer" ->
                    stopRinging(callId)
            }
        }
    }

    private fun stopRinging(callId: String) {
        // Cancels only cards that notifyIncomingCall recorded; an unknown call id does nothing.
        val id = ringing.remove(callId) ?: return
        getSystemService(NotificationManager::class.java)?.cancel(id)
    }

    // тап по уведомлению о звонке: открыть приложение на экране входящего
    private fun showCallIntent(roomId: String, callId: String): PendingIntent {
        val i = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        i.putExtra(EXTRA_CALL_SHOW, true)
        // The "show:", "answer:" and "decline:" prefixes give the three call PendingIntents
        // different request codes, so none of them overwrites another's extras.
        return PendingIntent.getActivity(this, "show:$callId".hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // кнопка «ответить» в CallStyle
    private fun answerIntent(roomId: String, callId: String): PendingIntent {
        val i = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The room and call extras let the activity pick up this specific call when the answer
        // button is tapped.
        i.putExtra(EXTRA_CALL_ROOM, roomId)
        i.putExtra(EXTRA_CALL_ID, callId)
        return PendingIntent.getActivity(this, "answer:$callId".hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Stores the call id → card id pair in ringing before posting, so a later answer, hangup or
     * hushCalls can cancel the card. setTimeoutAfter removes the card on its own once the
     * remaining lifetime passes.
     */
    private fun notifyIncomingCall(callId: String, who: String, what: String, roomId: String,
                                   timeoutMs: Long, avatar: Bitmap?) {
        val notifyId = "call:$callId".hashCode()
        ringing[callId] = notifyId
        val show = showCallIntent(roomId, callId)
        val answer = answerIntent(roomId, callId)
        val personBuilder = Person.Builder().setName(who)
        if (avatar != null) personBuilder.setIcon(IconCompat.createWithBitmap(avatar))
        // CallStyle takes its caller name and icon from this Person.
        val person = personBuilder.setImportant(true).build()
        val builder = NotificationCompat.Builder(this, CHANNEL_INCOMING_CALL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person,
                declineIntent(roomId, callId, notifyId), answer))
            .setContentText(what)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(show)
            .setOngoing(true)
            .setAutoCancel(true)
            .setFullScreenIntent(show, true)
            .setTimeoutAfter(timeoutMs)
        getSystemService(NotificationManager::class.java).notify(notifyId, builder.build())
    }

    private fun declineIntent(roomId: String, callId: String, notifyId: Int): PendingIntent {
        // The broadcast carries the room, the call and the card id, so CallActionReceiver can
        // handle the decline and remove this exact card.
        val i = Intent(this, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_DECLINE
            putExtra("room_id", roomId); putExtra("call_id", callId); putExtra("notification_id", notifyId)
        }
        return PendingIntent.getBroadcast(this, "decline:$callId".hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Each pass reloads settings, reads the credentials, makes one long-poll request, handles it,
     * and saves the cursor only when the batch is committed. handleFails counts consecutive
     * handling failures; fails counts consecutive request failures and sets the backoff.
     */
    private fun syncLoop() {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var handleFails = 0
        var fails = 0
        loadMuted()
        while (running) {
            loadMuted()   // подхватываем изменения mute из настроек
            loadNames()
            loadRequests()
            loadSounds()
            val token = prefs.getString("token", null)
            val homeserver = prefs.getString("homeserver", null)
            val userId = prefs.getString("user_id", null)
            // Without a token or homeserver, the loop waits 30 s and checks again, so settings
            // written at login are picked up.
            if (token == null || homeserver == null) { Thread.sleep(30000); continue }
            var nextBatch: String? = null
            try {
                val since = prefs.getString("since", null)
                // The server may hold the request for up to 30 s; the 60 s read timeout is set
                // above that so an idle poll does not time out.
                var url = "$homeserver/_matrix/client/v3/sync?timeout=30000"
                if (since != null) url += "&since=${java.net.URLEncoder.encode(since, "UTF-8")}"
                val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 20000
                conn.readTimeout = 60000
                val code = conn.responseCode
                // On a non-200 status the cursor does not move. A 401 waits 60 s; any other status
                // waits 15 s.
                if (code != 200) { conn.disconnect(); Thread.sleep(if (code == 401) 60000L else 15000L); continue }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val j = JSONObject(body)
                nextBatch = j.optString("next_batch").ifEmpty { null }
                // Курсор `since` двигаем только после обработки пачки; после трёх неудач подряд
                // пачку пропускаем, чтобы не застрять на ней.
                var commit = true
                try {
                    applyPushRules(j)
                    // With no stored cursor, the first batch only applies push rules and saves
                    // next_batch. Earlier messages therefore do not come back as notifications.
                    if (since != null) handleSync(j, userId, token, homeserver)
                    handleFails = 0
                } catch (e: Exception) {
                    handleFails++
                    Log.w("im.push", "не смог показать пачку (попытка $handleFails): $e")
                    // Example: the first and second consecutive failures leave commit false, so
                    // the same since is fetched again. The third failure resets the counter and
                    // commits, which skips the batch.
                    if (handleFails < 3) {
                        commit = false
                    } else {
                        Log.w("im.push", "переступаю через пачку, чтобы не встать намертво")
                        handleFails = 0
                    }
                }
                // to_device is queued only with a batch that is committed, so a batch fetched
                // again does not queue the same events twice.
                // This runs outside the inner try. An exception here goes to the outer backoff,
                // not to handleFails.
                if (commit) queueToDevice(j, userId)
                // The cursor moves only for a committed batch that has a next_batch. Otherwise the
                // next pass asks for the same range again.
                if (commit && nextBatch != null) prefs.edit().putString("since", nextBatch).apply()
                fails = 0
            } catch (_: Exception) {
                // The backoff is 5 s times the number of consecutive failures, capped at 60 s: 5,
                // 10, 15 s and so on, reaching 60 s at the twelfth failure.
                fails++; Thread.sleep((5000L * fails).coerceAtMost(60000L))
            }
        }
    }

    /**
     * Копит to_device-события в файл-очередь для приложения; на запрос верификации
     * от своего же аккаунта показывает уведомление.
     */
    private fun queueToDevice(j: JSONObject, userId: String?) {
        val events = j.optJSONObject("to_device")?.optJSONArray("events") ?: return
        // With no userId, the events are not written, even though the batch is still committed.
        if (events.length() == 0 || userId == null) return
        val dir = java.io.File(filesDir, "im_to_device").apply { mkdirs() }
        // потолок очереди: больше 8 МБ не пишем
        if (java.io.File(dir, "queue.jsonl").let { it.exists() && it.length() > 8 * 1024 * 1024 }) {
            android.util.Log.w("im.push", "очередь to_device переполнена, не пишу")
            return
        }
        val sb = StringBuilder()
        var gotVerify = false
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            if (ev.optString("type") == "m.key.verification.request" && ev.optString("sender") == userId) gotVerify = true
            // Writes one JSON object per line, {"u": userId, "e": event}, appended to queue.jsonl.
            sb.append(org.json.JSONObject().put("u", userId).put("e", ev).toString()).append('\n')
        }
        java.io.FileOutputStream(java.io.File(dir, "queue.jsonl"), true).use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
        android.util.Log.i("im.push", "to_device в очередь: ${events.length()}")
        // A fixed notification id means repeated verification requests replace a single card.
        if (gotVerify) {
            val n = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setContentTitle("Это вы входите на новом телефоне?")
                .setContentText("Откройте I'm, чтобы подтвердить вход")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openAppIntent())
                .build()
            getSystemService(NotificationManager::class.java).notify("im_vhod".hashCode(), n)
        }
    }

    private fun handleSync(j: JSONObject, userId: String?, token: String, homeserver: String) {
        // Invites are handled first, then each joined room's timeline. A batch without a join
        // section stops after the invites.
        val rooms = j.optJSONObject("rooms") ?: return
        notifyInvites(rooms, userId, token, homeserver)
        val join = rooms.optJSONObject("join") ?: return
        val ids = join.keys()
        while (ids.hasNext()) {
            val roomId = ids.next()
            val room = join.optJSONObject(roomId) ?: continue
            val timeline = room.optJSONObject("timeline") ?: continue
            val events = timeline.optJSONArray("events") ?: continue
            // Calls are handled before the mute check, so a muted room can still ring.
            handleCalls(roomId, events, userId, token, homeserver)

            if (isMuted(roomId)) continue  // уведомления для этой комнаты отключены
            // Имя чата: из кэша или из m.room.name.
            val cached = chatNames[roomId]
            val isDm = cached?.first ?: false
            var chatTitle = cached?.second ?: roomTitle(roomId, token, homeserver)
            // A bridge service name is not used as a title, so the group prefix and fallback
            // titles below apply instead.
            if (chatTitle != null && isBridgeServiceRoom(chatTitle)) chatTitle = null

            // Свежие сообщения пачки + последний отправитель (для аватарки).
            val fresh = mutableListOf<Line>()
            val blanks = mutableListOf<String>()   // eventId заглушек, ждущих расшифровки
            var lastSender: String? = null
            var lastChatTitle = ""   // имя последнего отправителя
            for (i in 0 until events.length()) {
                val ev = events.optJSONObject(i) ?: continue
                val type = ev.optString("type")
                if (type != "m.room.message" && type != "m.room.encrypted") continue
                val sender = ev.optString("sender")
                // The user's own messages are skipped. lastSender and lastChatTitle end up holding
                // the last other sender in the batch.
                if (sender == userId) continue
                lastSender = sender; lastChatTitle = senderTitle(roomId, sender, token, homeserver)
                val eventId = ev.optString("event_id")
                val pk = plain[eventId]
                // Events already decrypted and marked SKIP_MARKER are left out entirely.
                if (pk == SKIP_MARKER) continue
                // в группах — ник автора перед текстом
                val prefix = if (!isDm && chatTitle != null && lastChatTitle != chatTitle) "$lastChatTitle: " else ""
                // Encrypted events are tracked as stubs only while previews are on; with previews
                // off, every line shows the placeholder anyway.
                val stub = type == "m.room.encrypted" && showPreview() && eventId.isNotEmpty()
                if (stub) {
                    // stubs is cleared completely once it passes 200 entries, so older stubs can
                    // no longer be updated by rememberPlain.
                    if (stubs.size > 200) stubs.clear()
                    stubs[eventId] = roomId
                }
                val known = plain[eventId]
                val base = if (type == "m.room.encrypted") (known ?: "Новое сообщение")
                           else describe(ev.optJSONObject("content"))
                val body = if (showPreview()) base else "Новое сообщение"
                // A stub still waiting for its text is added to blanks, which makes the card wait
                // for decryption. A stub whose text is already known is dropped from stubs.
                val pend = stub && known == null
                if (stub && !pend) stubs.remove(eventId)
                if (pend) blanks.add(eventId)
                fresh.add(Line(prefix + body, eventId, prefix, pend))
            }
            // While the app is in the foreground, nothing is stored or shown for the room.
            if (fresh.isEmpty() || MainActivity.visible) continue
            val bucket = unread.getOrPut(roomId) { mutableListOf() }
            synchronized(bucket) {
                bucket.addAll(fresh)
                // Keeps the newest 20 lines. For example, 18 stored plus 5 new gives 23, so the 3
                // oldest are removed.
                while (bucket.size > 20) bucket.removeAt(0)
            }
            // Quiet status rooms keep their lines in unread but get no card.
            if (roomId in quietStatusRooms) continue
            // статусы — одно общее уведомление «Новый статус»
            if (roomId in statusRooms) {
                // One card per status room. The text counts the new entries, for example "Новые
                // статусы: 3".
                notifyMessage(roomId.hashCode(), lastChatTitle.ifEmpty { "Новый статус" },
                    if (fresh.size > 1) "Новые статусы: ${fresh.size}" else "Новый статус",
                    roomId, avatar = avatarFor(roomId, lastSender ?: "", token, homeserver))
                continue
            }
            // A DM falls back to the sender's name. A group falls back to the sender's name, or to
            // "Новое сообщение" when that is empty.
            val title = if (isDm) (chatTitle ?: lastChatTitle)
                        else (chatTitle ?: lastChatTitle.ifEmpty { "Новое сообщение" })
            val avatar = avatarFor(roomId, lastSender ?: "", token, homeserver)
            // есть заглушки — сначала ждём расшифровки
            if (blanks.isEmpty()) showChat(roomId, title, avatar, false)
            else waitForStubs(roomId, title, avatar, blanks, 0)
        }
    }

    /** Подставляет расшифрованный текст вместо заглушек; true, если стопка изменилась. */
    private fun fillStubs(bucket: MutableList<Line>): Boolean {
        var changed = false
        // Runs under the bucket's lock, the same one handleSync and showChat use. It removes
        // SKIP_MARKER lines and fills the others with the stored prefix plus the plain text.
        synchronized(bucket) {
            val it = bucket.iterator()
            while (it.hasNext()) {
                val s = it.next()
                if (!s.stub) continue
                val pk = plain[s.eventId] ?: continue
                if (pk == SKIP_MARKER) {  // событие не показывать
                    it.remove(); changed = true
                } else {
                    s.text = s.prefix + pk; s.stub = false; changed = true
                }
            }
        }
        return changed
    }

    /** Показывает стопку непрочитанных комнаты одним уведомлением (или снимает его, если пусто). */
    private fun showChat(roomId: String, title: String, avatar: Bitmap?, silentUpdate: Boolean) {
        val bucket = unread[roomId] ?: return
        // Stubs are filled before the lines are copied, so text decrypted since the lines were
        // stored is shown.
        fillStubs(bucket)
        // The lines are copied under the lock, so the card is built from a stable list.
        val lines = synchronized(bucket) { bucket.map { it.text } }
        val id = roomId.hashCode()
        if (lines.isNotEmpty()) {
            // Stores the title and avatar so updateCard can redraw this card later without
            // fetching them again.
            cards[roomId] = title to avatar
            notifyMessage(id, title, lines.last(), roomId, lines,
                avatar, alertOnce = silentUpdate)
        } else {
            // When every line was removed as SKIP_MARKER, the room's card is cancelled instead of
            // posted.
            getSystemService(NotificationManager::class.java)?.cancel(id)
        }
    }

    /** Висит ли уведомление с этим id в шторке. */
    private fun isCardShown(id: Int): Boolean = try {
        // Any exception counts as not shown.
        getSystemService(NotificationManager::class.java)?.activeNotifications?.any { it.id == id } ?: false
    } catch (_: Exception) { false }

    /** Тихо обновляет уже показанную карточку комнаты, когда пришёл расшифрованный текст. */
    private fun updateCard(roomId: String) {
        val bucket = unread[roomId] ?: return
        // Redraws only if a stub changed and the card is still shown, so a card the user dismissed
        // is not brought back. The redraw is silent.
        if (fillStubs(bucket) && isCardShown(roomId.hashCode())) {
            val (title, avatar) = cards[roomId] ?: return
            showChat(roomId, title, avatar, true)
        }
    }

    /** Ждёт расшифровки заглушек (до 10 проверок через 200 мс), потом показывает чат. */
    private fun waitForStubs(roomId: String, title: String, avatar: Bitmap?,
                             blanks: List<String>, tick: Int) {
        // Each check is scheduled as a new 200 ms task instead of blocking. Ticks 0 to 9 give at
        // most 10 checks, about 2 s. After the last one the card is shown with whatever text has
        // arrived.
        scheduler.schedule({
            try {
                if (blanks.any { plain[it] == null } && tick < 9) {
                    waitForStubs(roomId, title, avatar, blanks, tick + 1); return@schedule
                }
                // Nothing is shown if the app came to the foreground or markRead removed the room
                // meanwhile. If the card is already shown, it updates without sound.
                if (!MainActivity.visible && unread.containsKey(roomId))
                    showChat(roomId, title, avatar, isCardShown(roomId.hashCode()))
            } catch (e: Exception) {
                android.util.Log.w("im.push", "отложенный показ не удался: $e")
            }
        }, 200, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        // Живой экземпляр сервиса для rememberPlain.
        @Volatile
        private var instance: PushService? = null

        /** callId → id уведомления о входящем звонке. */
        private val ringing = ConcurrentHashMap<String, Int>()

        /** Погасить все уведомления о звонках (пользователь открыл приложение). */
        fun hushCalls(context: Context) {
            // Cancels every recorded call card and empties the map, so late stop events find
            // nothing to cancel.
            if (ringing.isEmpty()) return
            val nm = context.getSystemService(NotificationManager::class.java)
            ringing.values.forEach { nm?.cancel(it) }
            ringing.clear()
        }

        /** Чат прочитан: снимаем его уведомление и стопку непрочитанных. */
        fun markRead(context: Context, roomId: String) {
            // Removing the bucket and saved card data means a pending waitForStubs or updateCard
            // for this room finds nothing to show.
            unread.remove(roomId)
            cards.remove(roomId)
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(roomId.hashCode())
        }

        const val CHANNEL_ONGOING = "im_service"
        const val CHANNEL_MESSAGES = "im_messages_v2"
        const val CHANNEL_MESSAGES_OLD = "im_messages"
        const val CHANNEL_INCOMING_CALL_OLD = "im_incoming_call_v1"
        const val CHANNEL_REQUESTS = "im_requests"
        // свой звук чата — отдельный канал с этим префиксом
        const val CHANNEL_CHAT_PREFIX = "im_chat_"
        const val CHANNEL_INCOMING_CALL = "im_incoming_call_v2"
        private const val ONGOING_ID = 1
        const val PREFS = "im_push"
        /** Пометка в plain: событие не показывать. */
        const val SKIP_MARKER = "\u0000skip"
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val EXTRA_ROOM = "im_room_id"      // тап по баннеру сообщения → этот чат
        const val EXTRA_CALL_SHOW = "im_call_show"  // показать экран входящего звонка
        const val EXTRA_CALL_ROOM = "im_call_room"
        const val EXTRA_CALL_ID = "im_call_id"

        // разделитель полей в prefs "names"
        val SEP = "\u0001"

        // eventId → расшифрованный текст (или SKIP_MARKER)
        private val plain = ConcurrentHashMap<String, String>()
        // roomId → стопка непрочитанных строк
        private val unread = ConcurrentHashMap<String, MutableList<Line>>()
        private val stubs = ConcurrentHashMap<String, String>()  // eventId → roomId
        // roomId → (заголовок, аватар) показанной карточки
        private val cards = ConcurrentHashMap<String, Pair<String, android.graphics.Bitmap?>>()
        /**
         * A single thread, so the updateCard and waitForStubs tasks run one at a time, in the
         * order they were submitted.
         */
        private val scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
                            Thread(r, "im.push.kartochki").apply { isDaemon = true }
        }

        /**
         * Built from the room hash and the URI hash. A new sound for the same room produces a new
         * channel id, and with it a new channel that has that sound.
         */
        fun kanalChataId(roomId: String, uri: String): String =
            "$CHANNEL_CHAT_PREFIX${roomId.hashCode()}_${uri.hashCode()}"

        /** Свои звуки чатов из prefs "zvuki": строки вида roomId|uri. */
        fun zvukiChatov(context: Context): Map<String, String> {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("zvuki", "") ?: ""
            if (raw.isEmpty()) return emptyMap()
            val m = LinkedHashMap<String, String>()
            for (line in raw.split("\n")) {
                val i = line.indexOf('|')
                if (i > 0 && i < line.length - 1) m[line.substring(0, i)] = line.substring(i + 1)
            }
            return m
        }

        /** Создаёт/переименовывает каналы чатов со своим звуком и удаляет лишние. */
        fun obnovitKanalyChatov(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val names = LinkedHashMap<String, String>()
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("names", "") ?: ""
            for (line in raw.split("\n")) {
                val p = line.split(SEP)
                if (p.size == 3 && p[2].isNotBlank()) names[p[0]] = p[2]
            }
            val keep = LinkedHashSet<String>()
            for ((roomId, uri) in zvukiChatov(context)) {
                val id = kanalChataId(roomId, uri)
                keep.add(id)
                val name = names[roomId] ?: "Чат"
                val existing = nm.getNotificationChannel(id)
                if (existing != null) {
                    if (existing.name?.toString() != name) {
                        existing.name = name
                        nm.createNotificationChannel(existing)
                    }
                    continue
                }
                val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Свой звук для этого чата"
                    // A URI that fails to parse leaves the channel without a custom sound, and the
                    // channel is still created.
                    try {
                        setSound(Uri.parse(uri),
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                    } catch (_: Exception) {}
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 200, 120, 200)
                    enableLights(true)
                    setShowBadge(true)
                }
                nm.createNotificationChannel(channel)
            }
            for (ch in nm.notificationChannels) {
                if (ch.id.startsWith(CHANNEL_CHAT_PREFIX) && ch.id !in keep) nm.deleteNotificationChannel(ch.id)
            }
        }

        /** Строка стопки; stub — текст ещё не расшифрован. */
        class Line(text: String, val eventId: String, val prefix: String, stub: Boolean) {
            @Volatile var text: String = text
            @Volatile var stub: Boolean = stub
        }

        /** Запоминает расшифрованный текст события и обновляет карточку, где висела заглушка. */
        fun rememberPlain(eventId: String, text: String) {
            // Stores the text even when no stub is waiting. handleSync then uses it directly for
            // events that arrive later, and waitForStubs sees it on its next check.
            if (plain.size > 200) plain.clear()
            plain[eventId] = text
            // Only an event registered as a stub leads to a card update; the stub entry is
            // removed, so the update runs once.
            val roomId = stubs.remove(eventId) ?: return
            val s = instance ?: return
            // Runs updateCard on the scheduler, so it is serialized with waitForStubs and never
            // runs on the caller's thread.
            scheduler.execute {
                try { s.updateCard(roomId) }
                catch (e: Exception) { android.util.Log.w("im.push", "не обновил карточку: $e") }
            }
        }
    }
}
