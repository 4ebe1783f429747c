/*
 * Tests BleMeshService on its own, built by Robolectric with no module. The tests cover three
 * behaviours: start is skipped without a Bluetooth permission, the service posts its own
 * foreground notification and removes it on destroy, and in shared mode it reuses the app's other
 * foreground notification and leaves it in place.
 */
package expo.modules.blemesh

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleMeshServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Robolectric does not run services by itself, so this creates the service and delivers one
   * start with flags 0 and startId 1.
   */
  private fun run(intent: Intent = Intent(app, BleMeshService::class.java)) =
    Robolectric.buildService(BleMeshService::class.java, intent).create().startCommand(0, 1)

  @Test
  fun `start is skipped without a Bluetooth permission`() {
    BleMeshService.start(app, null, null)
    assertNull(shadowOf(app).nextStartedService)
    // BLUETOOTH_SCAN alone is enough for start to go ahead.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    BleMeshService.start(app, null, null)
    assertEquals(BleMeshService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }

  @Test
  fun `own notification has the given texts or the defaults, and goes on destroy`() {
    val given = run(Intent(app, BleMeshService::class.java).putExtra("title", "T").putExtra("body", "B"))
    val n = shadowOf(given.get()).lastForegroundNotification
    assertEquals("T" to "B", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getString(Notification.EXTRA_TEXT))
    // The service's own channel has minimum importance.
    assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(n.channelId).importance)
    given.destroy()
    // After destroy no notification is left, because the service removes the one it posted.
    assertEquals(0, nm.activeNotifications.size)

    // With no title or body extras, the defaults apply.
    val defaults = shadowOf(run().get()).lastForegroundNotification
    assertEquals("Ride Herd" to "Bluetooth",
      defaults.extras.getString(Notification.EXTRA_TITLE) to defaults.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun `shared mode takes over the app's other foreground notification and leaves it on destroy`() {
    nm.createNotificationChannel(NotificationChannel("track", "Track", NotificationManager.IMPORTANCE_LOW))
    val other = NotificationCompat.Builder(app, "track").setSmallIcon(1).build()
    // The foreground flag is what marks this as another service's notification, so the service can
    // take it over.
    other.flags = other.flags or Notification.FLAG_FOREGROUND_SERVICE
    nm.notify(7, other)
    val shared = run()
    // The service goes foreground under the other notification's id with that same object, instead
    // of posting its own.
    assertEquals(7, shadowOf(shared.get()).lastForegroundNotificationId)
    assertSame(nm.activeNotifications.single().notification, shadowOf(shared.get()).lastForegroundNotification)
    shared.destroy()
    assertEquals(listOf(7), nm.activeNotifications.map { it.id })
  }
}
