package com.telvitor.telvitor_messenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import stubs.Homeserver

/** The app with the session of @me:localhost in prefs, against a fresh stand-in homeserver. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val nm get() = app.getSystemService(NotificationManager::class.java)
    lateinit var hs: Homeserver
    lateinit var me: String
    lateinit var anna: String
    private val services = mutableListOf<ServiceController<PushService>>()

    @Before
    fun session() {
        hs = Homeserver(0)
        me = register("me")
        anna = register("anna")
        hs.call("PUT", "/profile/@anna:localhost/displayname", anna, """{"displayname":"Анна"}""")
        prefs().edit().putString("token", me).putString("homeserver", hs.url)
            .putString("user_id", "@me:localhost").commit()
    }

    @After
    fun stopAll() {
        services.forEach { it.get().onStartCommand(Intent(PushService.ACTION_STOP), 0, 2); it.destroy() }
        hs.stop()
        MainActivity.visible = false
    }

    fun prefs() = app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)

    fun register(name: String) =
        hs.call("POST", "/register", null, JSONObject().put("username", name)).getString("access_token")

    /** PushService as MainActivity asks for it; returns once the first sync has stored `since`. */
    fun start(): ServiceController<PushService> {
        val c = Robolectric.buildService(PushService::class.java,
            Intent(app, PushService::class.java).setAction(PushService.ACTION_START)).create().startCommand(0, 1)
        services += c
        waitFor { prefs().getString("since", null) != null }
        return c
    }

    /** Waits until the service has handled every batch so far. */
    fun synced() {
        val now = hs.call("GET", "/sync", anna).getString("next_batch")
        waitFor { prefs().getString("since", null) == now }
    }

    fun waitFor(ms: Long = 5000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("timed out", ok())
    }

    /** A room that `from` makes with me invited, which I have joined unless told not to. */
    fun room(from: String = anna, name: String? = null, join: Boolean = true): String {
        val id = hs.call("POST", "/createRoom", from, JSONObject().putOpt("name", name)
            .put("invite", JSONArray().put("@me:localhost")).put("is_direct", name == null)).getString("room_id")
        if (join) hs.call("POST", "/rooms/$id/join", me)
        return id
    }

    fun send(roomId: String, content: JSONObject, type: String = "m.room.message", from: String = anna, query: String = "") =
        hs.call("PUT", "/rooms/$roomId/send/$type/${System.nanoTime()}$query", from, content).getString("event_id")

    fun say(roomId: String, text: String, from: String = anna) =
        send(roomId, JSONObject().put("msgtype", "m.text").put("body", text), from = from)

    fun call(callId: String, media: String = "audio") = JSONObject().put("call_id", callId).put("version", "1")
        .put("lifetime", 60000).put("offer", JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=$media 9 UDP 0\r\n"))

    fun card(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification
    fun card(roomId: String) = card(roomId.hashCode())
    fun waitCard(roomId: String) = waitCard(roomId.hashCode())
    fun waitCard(id: Int): Notification { waitFor { card(id) != null }; return card(id)!! }
    fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
}
