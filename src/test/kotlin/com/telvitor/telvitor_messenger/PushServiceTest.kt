package com.telvitor.telvitor_messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class PushServiceTest : AppTest() {

    private val sep = PushService.SEP

    @Test
    fun startPostsTheOngoingCardAndMakesTheChannels() {
        nm.createNotificationChannel(NotificationChannel(PushService.CHANNEL_MESSAGES_OLD, "old", NotificationManager.IMPORTANCE_HIGH))
        val ongoing = shadowOf(start().get()).lastForegroundNotification
        assertEquals(PushService.CHANNEL_ONGOING, ongoing.channelId)
        assertEquals("Готов принимать сообщения", text(ongoing))
        for (id in listOf(PushService.CHANNEL_ONGOING, PushService.CHANNEL_MESSAGES, PushService.CHANNEL_REQUESTS,
                PushService.CHANNEL_INCOMING_CALL)) assertNotNull(id, nm.getNotificationChannel(id))
        assertNull(nm.getNotificationChannel(PushService.CHANNEL_MESSAGES_OLD))
    }

    @Test
    fun stopRemovesTheCardAndEndsTheLoop() {
        val r = room()
        val service = start()
        service.get().onStartCommand(android.content.Intent(PushService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(card(1))
        say(r, "последний опрос")  // ends the poll under way, if there was one
        Thread.sleep(1000)
        val last = prefs().getString("since", null)
        say(r, "никто не ждёт")
        Thread.sleep(500)
        assertEquals(last, prefs().getString("since", null))
    }

    @Test
    fun firstSyncOnlyStoresTheCursorThenBatchesNotify() {
        val r = room()
        say(r, "старое")
        start()
        val since = prefs().getString("since", null)
        say(r, "новое")
        assertEquals("новое", text(waitCard(r)))
        assertTrue(prefs().getString("since", null) != since)
    }

    @Test
    fun messageCardsStackAndDescribeMedia() {
        val r = room()
        start()
        say(r, "Привет")
        assertEquals("Анна", title(waitCard(r)))
        send(r, JSONObject().put("msgtype", "m.image").put("body", "x.jpg"))
        waitFor { card(r)?.number == 2 }
        assertEquals("📷 Фото", text(card(r)))
        assertEquals(listOf("Привет", "📷 Фото"),
            card(r)!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
    }

    @Test
    fun groupCardsNameTheSenderAndShowTheAvatar() {
        val png = File("src/main/res/mipmap/ic_launcher_round.png").readBytes()
        val mxc = hs.call("POST", "/_matrix/media/v3/upload", anna, png).getString("content_uri")
        hs.call("PUT", "/profile/@anna:localhost/avatar_url", anna, JSONObject().put("avatar_url", mxc))
        val r = room(name = "Семья")
        start()
        say(r, "ужин в 7")
        val n = waitCard(r)
        assertEquals("Семья", title(n))
        assertEquals("Анна: ужин в 7", text(n))
        assertNotNull(n.getLargeIcon())
    }

    @Test
    fun noPreviewOrNoCardWhenTheAppShowsIt() {
        prefs().edit().putBoolean("preview", false).commit()
        val r = room()
        val seen = room()
        start()
        say(r, "тайна")
        assertEquals("Новое сообщение", text(waitCard(r)))
        MainActivity.visible = true
        say(seen, "видно в приложении")
        synced()
        MainActivity.visible = false
        assertNull(card(seen))
    }

    @Test
    fun pushRulesAndTimedMutesSilenceRoomsButCallsStillRing() {
        val ruled = room()
        val timed = room()
        val until = System.currentTimeMillis() + 4000
        prefs().edit().putString("muted", "$timed|$until").commit()
        start()
        hs.call("PUT", "/pushrules/global/room/$ruled", me, JSONObject().put("actions", JSONArray().put("dont_notify")))
        waitFor { "$ruled|0" in prefs().getString("muted", "")!! }
        say(ruled, "тихо")
        say(timed, "пока тихо")
        synced()
        assertNull(card(ruled))
        assertNull(card(timed))
        send(ruled, call("muted-call"), "m.call.invite")
        waitCard("call:muted-call".hashCode())
        Thread.sleep(maxOf(0, until - System.currentTimeMillis()))
        say(timed, "уже можно")
        assertEquals("уже можно", text(waitCard(timed)))
    }

    @Test
    fun requestRoomsUseTheQuietChannel() {
        val r = room()
        prefs().edit().putString("requests", r).commit()
        start()
        say(r, "здравствуйте")
        assertEquals(PushService.CHANNEL_REQUESTS, waitCard(r).channelId)
    }

    @Test
    fun chatSoundsGetTheirOwnChannel() {
        val r = room()
        prefs().edit().putString("zvuki", "$r|content://zvuk/1").putString("names", "$r${sep}1${sep}Мама").commit()
        start()
        say(r, "раз")
        val first = PushService.kanalChataId(r, "content://zvuk/1")
        assertEquals(first, waitCard(r).channelId)
        assertEquals("Мама", nm.getNotificationChannel(first).name)
        prefs().edit().putString("zvuki", "$r|content://zvuk/2").commit()
        say(r, "два")  // the poll under way still had the old sound
        synced()
        say(r, "три")
        waitFor { card(r)?.channelId == PushService.kanalChataId(r, "content://zvuk/2") }
        assertNull(nm.getNotificationChannel(first))
    }

    @Test
    fun statusRoomsGiveOneStatusCardOrNone() {
        val loud = room()
        val quiet = room()
        prefs().edit().putString("names", "$loud${sep}s${sep}Статусы\n$quiet${sep}q${sep}Тихие").commit()
        start()
        say(quiet, "статус")
        say(loud, "статус 1")
        say(loud, "статус 2")
        synced()
        assertEquals("Анна", title(card(loud)))
        assertTrue(text(card(loud))!!.startsWith("Нов"))
        assertNull(card(quiet))
    }

    @Test
    fun encryptedLinesWaitForTheirText() {
        val r = room()
        start()
        val enc = JSONObject().put("algorithm", "m.megolm.v1.aes-sha2").put("ciphertext", "x")
        val e1 = send(r, enc, "m.room.encrypted")
        Thread.sleep(400)
        PushService.rememberPlain(e1, "расшифровано")
        assertEquals("расшифровано", text(waitCard(r)))
        PushService.rememberPlain(send(r, enc, "m.room.encrypted"), PushService.SKIP_MARKER)
        val late = send(r, enc, "m.room.encrypted")
        waitFor(4000) { card(r)?.number == 2 }
        assertEquals(listOf("расшифровано", "Новое сообщение"),
            card(r)!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        PushService.rememberPlain(late, "позже")
        waitFor { text(card(r)) == "позже" }
    }

    @Test
    fun invitesShowTheInviterJoinBridgesAndSkipStatusBroadcasts() {
        start()
        val bridged = room(register("telegrambot"), join = false)
        val status = room(name = "I'm Status", join = false)
        val plain = room(join = false)
        val n = waitCard(plain)
        assertEquals("Анна", title(n))
        assertEquals("Хочет с вами переписываться", text(n))
        waitFor { hs.call("GET", "/rooms/$bridged/state/m.room.member/@me:localhost", me).optString("membership") == "join" }
        assertNull(card(bridged))
        assertNull(card(status))
    }

    @Test
    fun callInvitesRingUntilHangupUnlessTooOld() {
        val r = room()
        start()
        send(r, call("old"), "m.call.invite", query = "?ts=${System.currentTimeMillis() - 120_000}")
        send(r, call("video", "video"), "m.call.invite")
        val n = waitCard("call:video".hashCode())
        assertEquals(PushService.CHANNEL_INCOMING_CALL, n.channelId)
        assertEquals("Анна", n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)!!.name)
        assertEquals("Входящий видеозвонок", text(n))
        assertNull(card("call:old".hashCode()))
        send(r, JSONObject().put("call_id", "video").put("version", "1"), "m.call.hangup")
        waitFor { card("call:video".hashCode()) == null }
    }

    @Test
    fun callButtonsDeclineAnswerAndShow() {
        val r = room()
        start()
        send(r, call("buttons"), "m.call.invite")
        val n = waitCard("call:buttons".hashCode())
        val (decline, answer) = n.actions.partition { shadowOf(it.actionIntent).isBroadcast }
        val opened = shadowOf(answer.single().actionIntent).savedIntent
        assertEquals(r, opened.getStringExtra(PushService.EXTRA_CALL_ROOM))
        assertEquals("buttons", opened.getStringExtra(PushService.EXTRA_CALL_ID))
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra(PushService.EXTRA_CALL_SHOW, false))
        decline.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(card("call:buttons".hashCode()))
        waitFor {
            val events = hs.call("GET", "/sync", anna).getJSONObject("rooms").getJSONObject("join")
                .getJSONObject(r).getJSONObject("timeline").getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }.any {
                it.getString("type") == "m.call.reject" && it.getString("sender") == "@me:localhost" &&
                    it.getJSONObject("content").getString("call_id") == "buttons"
            }
        }
    }

    @Test
    fun toDeviceEventsAreQueuedAndOwnVerificationAsks() {
        start()
        hs.call("PUT", "/sendToDevice/m.room_key/1", anna,
            JSONObject().put("messages", JSONObject().put("@me:localhost", JSONObject().put("PHONE", JSONObject().put("k", "v")))))
        val queue = File(app.filesDir, "im_to_device/queue.jsonl")
        waitFor { queue.exists() && queue.readText().endsWith("\n") }
        val line = JSONObject(queue.readLines().single())
        assertEquals("@me:localhost", line.getString("u"))
        assertEquals("m.room_key", line.getJSONObject("e").getString("type"))
        assertEquals("v", line.getJSONObject("e").getJSONObject("content").getString("k"))
        hs.call("PUT", "/sendToDevice/m.key.verification.request/2", me,
            JSONObject().put("messages", JSONObject().put("@me:localhost", JSONObject().put("*", JSONObject()))))
        assertEquals("Это вы входите на новом телефоне?", title(waitCard("im_vhod".hashCode())))
        assertEquals(2, queue.readLines().size)
    }
}
