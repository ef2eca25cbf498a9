// Stand-in for the phone (stubs/): runs the app under Robolectric against the stand-in
// homeserver, doing Android's part and no more, and prints each card that the app posts or
// cancels. Started by the README's start command:
//   mvn -q test -Dtest=RunApp -Dport=8008 -Dseconds=600
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.telvitor.telvitor_messenger.MainActivity
import com.telvitor.telvitor_messenger.PushService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val hs = Homeserver(System.getProperty("port", "8008").toInt())
        val me = hs.call("POST", "/register", null, """{"username":"me"}""")
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
        // the app's login
        prefs.edit()
            .putString("token", me.getString("access_token")).putString("homeserver", hs.url)
            .putString("user_id", me.getString("user_id")).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // the user opens the app, then goes home
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().pause().stop()
        Robolectric.buildService(PushService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        while (prefs.getString("since", null) == null) Thread.sleep(50)  // its first sync
        println("homeserver ${hs.url}")
        println("token of ${me.getString("user_id")}: ${me.getString("access_token")}")
        val nm = app.getSystemService(NotificationManager::class.java)
        val shown = HashMap<Int, Notification>()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "600").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = nm.activeNotifications.associate { it.id to it.notification }
            for ((id, n) in now) if (shown[id] !== n) print(id, n)
            for (id in shown.keys - now.keys) println("cancelled id=$id")
            shown.clear(); shown.putAll(now)
            Thread.sleep(200)
        }
        hs.stop()
    }

    private fun print(id: Int, n: Notification) {
        val e = n.extras
        val title = e.getCharSequence(Notification.EXTRA_TITLE)
            ?: e.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)?.name
        println("posted id=$id channel=${n.channelId} title=$title text=${e.getCharSequence(Notification.EXTRA_TEXT)}")
        e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { println("  | $it") }
        n.actions?.forEach { println("  [${it.title}]") }
    }
}
