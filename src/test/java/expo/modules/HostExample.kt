/*
 * Runs one Robolectric test that drives BleMesh, RhIme and RhRideNotice as a host app would, and
 * prints what each module emits and what Android shows. The four sections run in order and share
 * one application and its NotificationManager, so notifications from one section can still be
 * present in the next. BleMesh goes through MeshRig, which fakes the peer phones on both GATT
 * roles. Each section reads its results from Robolectric shadows and from the Air packet log, and
 * prints them rather than asserting.
 */
package expo.modules

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.EditText
import androidx.core.app.NotificationCompat
import expo.modules.blemesh.BleMeshService
import expo.modules.blemesh.Frame
import expo.modules.blemesh.MeshRig
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleHolder
import expo.modules.rhime.RhImeModule
import expo.modules.rhridenotice.RhRideNoticeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import radio.Air
import radio.RadioGattServer
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/**
 * The start: plays the Expo app that loads the three modules, Android's part and the peer phones'
 * part, and prints what the modules do. Run with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  /**
   * Autoflush is on so lines interleave with event output in order, and UTF-8 keeps the Cyrillic
   * texts readable on the console.
   */
  private val out = PrintStream(System.out, true, "UTF-8")
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Every event the module sends is printed indented. With no activity the module sees a context
   * without an Activity, which the first RhIme call relies on.
   */
  private fun holder(module: Module, activity: Activity? = null) =
    ModuleHolder(module, AppContext(app, activity)) { name, body -> out.println("  event $name $body") }

  /**
   * Shows a packet as "#id index/count text", with the index made 1-based and every byte of the
   * rest decoded as UTF-8. Chars below 32, such as the frame's own length and type bytes, print as
   * dots. For example [5,0,2,0,4,1,'b','o','b'] prints "#5 1/2 ...bob". A multi-byte character cut
   * at a packet border decodes to replacement characters.
   */
  private fun describe(packet: ByteArray) =
    "#${packet[0]} ${packet[1] + 1}/${packet[2]} " + String(packet, 3, packet.size - 3, Charsets.UTF_8)
      .map { if (it.code < 32) '.' else it }.joinToString("")

  @Test
  fun run() {
    // The order matters: rhRideNotice cancels all notifications first, so notifications left by
    // the earlier sections do not appear in its listing.
    bleMesh()
    bleMeshServiceShared()
    rhIme()
    rhRideNotice()
  }

  private fun bleMesh() {
    out.println("== BleMesh")
    val rig = MeshRig { name, body -> out.println("  event $name $body") }
    // Enables Bluetooth, grants the permission, then configures and starts the module with "alice"
    // as our name and the two notification texts.
    rig.start("alice", "Ride Herd mesh", "2 riders nearby")
    // Robolectric only records the start request. The service is then built by hand from that same
    // intent, so that its title and body extras reach onStartCommand.
    val started = shadowOf(rig.app).nextStartedService
    out.println("start asked for ${started.component?.className}")
    val svc = Robolectric.buildService(BleMeshService::class.java, started).create().startCommand(0, 1)
    val own = shadowOf(svc.get()).lastForegroundNotification
    out.println("foreground notification id=${shadowOf(svc.get()).lastForegroundNotificationId} " +
      "title=${own.extras.getString(Notification.EXTRA_TITLE)} text=${own.extras.getString(Notification.EXTRA_TEXT)} " +
      "channel=${own.channelId}")
    out.println("GATT service ${rig.server.services.single().uuid}, characteristic ${rig.ourChar.uuid}, " +
      "descriptors ${rig.ourChar.descriptors.map { it.uuid }}")
    val advertiser = shadowOf(rig.adapter.bluetoothLeAdvertiser)
    out.println("advertising ${advertiser.lastAdvertisingData.serviceUuids}")
    val scanner = shadowOf(rig.adapter.bluetoothLeScanner)
    out.println("scanning with filters ${scanner.activeScans.single().scanFilters().map { it.serviceUuid }}")

    // At MTU 40 each packet is the 3-byte fragment header plus 37 frame bytes. The DATA packets
    // are sent in reverse to show that reassembly does not depend on their order.
    out.println("-- bob connects to our GATT server as central at MTU 40: ANNOUNCE, a long message, subscribe")
    val bob = rig.device("00:11:22:33:44:B0")
    shadowOf(rig.server).gattServerCallback.onMtuChanged(bob, 40)
    rig.write(bob, rig.packets(Frame.ANNOUNCE, "bob", 40) +
      rig.packets(Frame.DATA, "Привет из колонны, держим 60 км/ч до заправки", 40).reversed())
    // Each write asked for a response (responseNeeded is true), so this counts one response per
    // packet written.
    out.println("  write responses sent: ${shadowOf(rig.server).responses.size}")
    // Bob enables notifications on our CCCD, and only after that can our ANNOUNCE reach him by
    // notify.
    rig.subscribe(bob)

    out.println("-- carol is found by the scan; her ANNOUNCE and a message come by notify")
    val carol = rig.device("00:11:22:33:44:C0")
    // Our central connects to carol and writes her CCCD to subscribe. The printed value is that
    // descriptor's bytes.
    val gatt = rig.found(carol)
    out.println("  carol's CCCD: ${gatt.getService(MeshRig.SERVICE).getCharacteristic(MeshRig.CHAR).getDescriptor(MeshRig.CCCD).value?.toList()}")
    // At MTU 517 a packet holds 514 bytes, so each of carol's two frames fits in one packet.
    rig.notify(gatt, rig.packets(Frame.ANNOUNCE, "carol", 517) + rig.packets(Frame.DATA, "Я замыкающая, всё чисто", 517))

    out.println("-- send to each, broadcast, send to a name with no link")
    // Sends to bob go by notify at his MTU of 40. Sends to carol go by write over our central
    // link. Dave has no link, so his send only produces a diag event.
    rig.mesh.call("send", "bob", "Бобу: длинное сообщение, нарезанное под MTU сорок байт")
    rig.mesh.call("send", "carol", "Кэрол: короткое")
    rig.mesh.call("broadcast", "Всем: стоянка через 5 км")
    rig.mesh.call("send", "dave", "никому")
    // The sends are queued on the radio thread, so nothing is on the air until settle runs it.
    rig.settle()
    for ((name, peer) in listOf("bob (by notify)" to bob, "carol (by write)" to carol)) {
      out.println("  packets $name received:")
      // Air.of lists the packets delivered to that address, in order, starting with our own
      // ANNOUNCE.
      Air.of(peer.address).forEach { out.println("    ${describe(it)}") }
    }

    out.println("-- carol's link is lost")
    // Losing carol's link should bring an onPeerDisconnected event for her, since she has no other
    // link.
    shadowOf(gatt).notifyDisconnection(carol.address)
    rig.settle()

    out.println("-- Bluetooth switched off, then on")
    // Off closes the GATT server and stops scanning; the printout checks both.
    rig.switchBluetooth(BluetoothAdapter.STATE_OFF)
    out.println("  GATT server closed: ${shadowOf(rig.server).isClosed}, scans: ${scanner.activeScans.size}")
    rig.switchBluetooth(BluetoothAdapter.STATE_ON)
    // The radio restart after Bluetooth comes back on is delayed. BleMeshModuleTest shows it lands
    // between 1100 and 1200 ms, so 1200 ms is enough.
    ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
    rig.settle()
    // Counts every server opened since the rig reset: the first one plus the one from the restart.
    out.println("  GATT servers opened: ${RadioGattServer.opened.size}, scans: " +
      "${shadowOf(rig.adapter.bluetoothLeScanner).activeScans.size}")

    out.println("-- stop")
    rig.mesh.call("stop")
    rig.settle()
    // stop asks for the service to stop. Robolectric only records that request, which is why the
    // service is destroyed by hand below.
    out.println("  service stop asked: ${shadowOf(rig.app).nextStoppedService?.component?.className}, " +
      "GATT server closed: ${shadowOf(rig.server).isClosed}")
    // The service's own notification stays until its onDestroy runs, and goes once it does.
    out.println("  shown before the service's onDestroy: ${nm().activeNotifications.map { it.id }}")
    svc.destroy()
    out.println("  shown after: ${nm().activeNotifications.map { it.id }}")
  }

  private fun nm() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** A notification of the app's tracking service. */
  private fun tracking() = NotificationCompat.Builder(app, "app:rh-track-location").setContentTitle("Tracking")
    .setSmallIcon(android.R.drawable.ic_menu_mylocation).build()

  private fun bleMeshServiceShared() {
    out.println("== BleMeshService, shared mode")
    // Stands in for the app's tracking service: a shown notification with FLAG_FOREGROUND_SERVICE
    // set, as a foreground service's own notification carries it.
    nm().createNotificationChannel(NotificationChannel("app:rh-track-location", "Tracking", NotificationManager.IMPORTANCE_LOW))
    val tracking = tracking()
    tracking.flags = tracking.flags or Notification.FLAG_FOREGROUND_SERVICE
    nm().notify(7, tracking)
    val controller = Robolectric.buildService(BleMeshService::class.java,
      Intent(app, BleMeshService::class.java)).create().startCommand(0, 1)
    // In shared mode the service goes foreground under id 7 with the very same Notification
    // object, not a copy. The === check shows this.
    out.println("  foreground id=${shadowOf(controller.get()).lastForegroundNotificationId} " +
      "same notification: ${shadowOf(controller.get()).lastForegroundNotification === nm().activeNotifications.first { it.id == 7 }.notification}")
    controller.destroy()
    // After onDestroy, id 7 is still shown, because the service leaves a notification it did not
    // post.
    out.println("  after onDestroy, shown: ${nm().activeNotifications.map { it.id }}")
  }

  private fun rhIme() {
    out.println("== RhIme")
    // First call has no activity at all.
    out.println("  " + holder(RhImeModule()).call("show"))
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    val field = EditText(controller.get())
    controller.get().setContentView(field)
    // Takes the activity through its lifecycle to visible with window focus, so the EditText can
    // take input focus.
    controller.start().resume().visible().windowFocusChanged(true)
    field.requestFocus()
    shadowOf(controller.get()).setCurrentFocus(field) // what Android reports as the focused view
    // Second call has an activity with a focused text field.
    out.println("  " + holder(RhImeModule(), controller.get()).call("show"))
  }

  private fun rhRideNotice() {
    out.println("== RhRideNotice")
    // Registers a MAIN/LAUNCHER activity, so the package manager has a launch target to resolve
    // for the notification's tap intent that shown() reports.
    val launcher = ComponentName(app, Activity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val notice = holder(RhRideNoticeModule())
    // Start time as epoch milliseconds in a Double, 754 s (12 min 34 s) before now, as a JS number
    // would arrive.
    val start = System.currentTimeMillis() - 754_000.0
    // Clears what the earlier sections left shown, including the tracking notification with id 7.
    nm().cancelAll()
    // Lists every shown notification with the fields the calls may change: channel, chronometer,
    // when, colour, colorized, category and whether tapping it does anything.
    fun shown() = nm().activeNotifications.joinToString { sbn ->
      val n = sbn.notification
      "id=${sbn.id} channel=${n.channelId} title=${n.extras.getString(Notification.EXTRA_TITLE)} " +
        "chronometer=${n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)} when=${n.`when`} " +
        "colour=#${Integer.toHexString(n.color)} colorized=${n.extras.getBoolean(Notification.EXTRA_COLORIZED)} " +
        "category=${n.category} tap=${n.contentIntent != null}"
    }
    // The same start time is passed to all three show calls. The last argument is false here and
    // true in the next call, and the listing shows what differs.
    out.println("  " + notice.call("show", "В поездке", "12 км, 4 райдера", start, false))
    out.println("    ${shown()}")
    out.println("  " + notice.call("show", "СОС", "Райдер упал", start, true))
    out.println("    ${shown()}")
    // A tracking notification with id 9 is shown, without the foreground flag, before the third
    // show, to see whether that show changes with it present.
    nm().notify(9, tracking())
    out.println("  " + notice.call("show", "В поездке", "с плашкой трекинга", start, false))
    out.println("    ${shown()}")
    // After hide, the listing shows which notifications remain.
    out.println("  " + notice.call("hide"))
    out.println("    ${shown()}")
  }
}
