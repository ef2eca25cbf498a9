package com.telvitor.telvitor_messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Экран приложения: запускает PushService, гасит звонки при открытии
 * и отмечает прочитанным чат, открытый из уведомления.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = Intent(this, PushService::class.java).setAction(PushService.ACTION_START)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(start)
        else startService(start)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        openChat(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openChat(intent)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        PushService.hushCalls(this)  // приложение открыто — звонок покажет UI
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    // тап по карточке сообщения → этот чат прочитан
    private fun openChat(i: Intent?) {
        i?.getStringExtra(PushService.EXTRA_ROOM)?.let { PushService.markRead(this, it) }
    }

    companion object {
        /** Экран на виду: PushService не показывает сообщения и звонки. */
        @Volatile
        var visible = false
    }
}
