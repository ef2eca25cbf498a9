package com.telvitor.telvitor_messenger

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import kotlin.concurrent.thread

/** Кнопка «Отклонить» на карточке входящего звонка: снимает карточку и шлёт m.call.reject. */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DECLINE) return
        context.getSystemService(NotificationManager::class.java)?.cancel(intent.getIntExtra("notification_id", 0))
        val roomId = intent.getStringExtra("room_id") ?: return
        val callId = intent.getStringExtra("call_id") ?: return
        val prefs = context.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val homeserver = prefs.getString("homeserver", null) ?: return
        val pending = goAsync()
        thread(isDaemon = true) {
            try {
                val url = "${homeserver.trimEnd('/')}/_matrix/client/v3/rooms/${java.net.URLEncoder.encode(roomId, "UTF-8")}" +
                    "/send/m.call.reject/${System.currentTimeMillis()}"
                val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 15_000; conn.readTimeout = 20_000
                conn.outputStream.use {
                    it.write(JSONObject().put("call_id", callId).put("version", "1").toString().toByteArray())
                }
                val code = conn.responseCode; conn.disconnect()
                Log.i("im.push", "звонок отклонён ($roomId): $code")
            } catch (e: Exception) {
                Log.w("im.push", "не отклонил звонок $roomId: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_DECLINE = "com.telvitor.telvitor_messenger.DECLINE_CALL"
    }
}
