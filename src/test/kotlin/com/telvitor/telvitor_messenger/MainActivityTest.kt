package com.telvitor.telvitor_messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun launchAsksForPushServiceAndTracksVisibility() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val asked = shadowOf(app).nextStartedService
        assertEquals(PushService::class.java.name, asked.component!!.className)
        assertEquals(PushService.ACTION_START, asked.action)
        assertTrue(MainActivity.visible)
        activity.pause()
        assertFalse(MainActivity.visible)
    }

    @Test
    fun openingTheAppHushesRingingCalls() {
        val r = room()
        start()
        send(r, call("hush"), "m.call.invite")
        waitCard("call:hush".hashCode())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(card("call:hush".hashCode()))
    }

    @Test
    fun tappingAMessageCardOpensThatChatAndReadsIt() {
        val r = room()
        start()
        say(r, "привет")
        val tap = shadowOf(waitCard(r).contentIntent).savedIntent
        assertEquals(r, tap.getStringExtra(PushService.EXTRA_ROOM))
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertNull(card(r))
    }
}
