/*
 * These tests run RhRideNoticeModule's "show" and "hide" through one ModuleHolder built with the
 * application context and no activity. They read results back from the NotificationManager's
 * active notifications and channels. The tests cover a notice posted under the module's own id and
 * channel, the styling when the fourth argument is true, and reuse of an already posted
 * notification on the "app:rh-track-location" channel.
 */
package expo.modules.rhridenotice

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RhRideNoticeModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val notice = ModuleHolder(RhRideNoticeModule(), AppContext(app, null)) { _, _ -> }

  /**
   * single throws unless exactly one active notification has this id, so a duplicate or missing
   * notice fails the test here.
   */
  private fun shown(id: Int) = nm.activeNotifications.single { it.id == id }.notification

  @Test
  fun `show puts up an ongoing chronometer notice in its own channel that opens the app`() {
    // This registers an activity with a MAIN/LAUNCHER filter so a launch intent for the package
    // can resolve; the test then expects contentIntent to be non-null.
    val launcher = ComponentName(app, Activity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // The third argument, 1000.0, arrives as a Double and is expected back as the notification's
    // when of 1000L.
    assertEquals("ride-notice: показана id=4815162 канал=ride (своя)", notice.call("show", "Ride", "12 km", 1000.0, false))
    val n = shown(4815162)
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("ride").importance)
    assertEquals(1000L, n.`when`)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(0xFFF0913E.toInt() to Notification.CATEGORY_SERVICE, n.color to n.category)
    assertFalse(n.extras.getBoolean(Notification.EXTRA_COLORIZED))
    assertNotNull(n.contentIntent)
  }

  @Test
  fun `an SOS notice is red, colorized and an alarm`() {
    // The only change from the plain case is that the fourth argument is true, which switches
    // color, category and colorization.
    notice.call("show", "SOS", "fall", 0.0, true)
    val n = shown(4815162)
    assertEquals(0xFFFB5B52.toInt() to Notification.CATEGORY_ALARM, n.color to n.category)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_COLORIZED))
  }

  @Test
  fun `show reuses the tracking notification, and hide removes only its own`() {
    // A notification is posted first on the tracking channel so that show finds it and reposts on
    // id 9 instead of using its own id.
    nm.notify(9, NotificationCompat.Builder(app, "app:rh-track-location").setSmallIcon(1).build())
    assertEquals("ride-notice: показана id=9 канал=app:rh-track-location (плашка сервиса)",
      notice.call("show", "Ride", "tracking", 0.0, false))
    assertEquals("Ride", shown(9).extras.getString(Notification.EXTRA_TITLE))
    // Only id 9 is active, so show updated that notification and added no second one.
    assertEquals(listOf(9), nm.activeNotifications.map { it.id })
    // A copy is posted under the module's own id, so hide has something of its own to remove while
    // id 9 must survive.
    nm.notify(4815162, shown(9))
    assertEquals("ride-notice: своя плашка снята", notice.call("hide"))
    assertEquals(listOf(9), nm.activeNotifications.map { it.id })
  }
}
