/*
 * Tests BleMeshModule end to end through MeshRig: start-up, linking with peers in both GATT roles,
 * fragment reassembly, the choice of route, broadcast, disconnects, stop, Bluetooth toggling and
 * restarts after a failed write. Bob always reaches us as a central writing to our GATT server.
 * Carol is always found by our scan and reached through our central link. Each test reads its
 * results from the module's events, from Air's per-address packet log and from Robolectric
 * shadows.
 */
package expo.modules.blemesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.os.ParcelUuid
import expo.modules.blemesh.MeshRig.Companion.CCCD
import expo.modules.blemesh.MeshRig.Companion.CHAR
import expo.modules.blemesh.MeshRig.Companion.SERVICE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import radio.Air
import radio.RadioGattServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleMeshModuleTest {
  /**
   * JUnit builds a new instance for each test, so each test gets a fresh rig, and the rig's init
   * resets RadioGattServer.opened.
   */
  private val rig = MeshRig()
  private val bob = rig.device("00:00:00:00:00:B0")
  private val carol = rig.device("00:00:00:00:00:C0")

  /**
   * Only the payload maps of onMessage events, in the order they were emitted.
   */
  private fun messages() = rig.events.filter { it.first == "onMessage" }.map { it.second }

  /**
   * bob connects to our server, announces [bobName] and subscribes; we find carol, who announces
   * [carolName]. Returns our central's link to carol.
   */
  private fun bobAndCarol(bobName: String = "bob", carolName: String = "carol"): BluetoothGatt {
    // MTU 23 leaves 20 bytes per packet, a 17-byte chunk of frame after the 3-byte header.
    rig.write(bob, rig.packets(Frame.ANNOUNCE, bobName, 23))
    rig.subscribe(bob)
    return rig.found(carol).also { rig.notify(it, rig.packets(Frame.ANNOUNCE, carolName, 517)) }
  }

  @Test
  fun `start serves, advertises and scans the configured service and watches the switch`() {
    rig.start("alice", "Ride", "Peers")
    assertEquals(SERVICE, rig.server.services.single().uuid)
    assertEquals(CHAR, rig.ourChar.uuid)
    assertEquals(CCCD, rig.ourChar.descriptors.single().uuid)
    assertEquals(listOf(ParcelUuid(SERVICE)), shadowOf(rig.adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
    assertEquals(ParcelUuid(SERVICE), shadowOf(rig.adapter.bluetoothLeScanner).activeScans.single().scanFilters().single().serviceUuid)
    val intent = shadowOf(rig.app).nextStartedService
    assertEquals(BleMeshService::class.java.name, intent.component?.className)
    assertEquals("Ride" to "Peers", intent.getStringExtra("title") to intent.getStringExtra("body"))
    // The module must have registered a receiver for ACTION_STATE_CHANGED; the Bluetooth-off test
    // depends on it.
    assertTrue(shadowOf(rig.app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
  }

  @Test
  fun `a peer found by the scan is connected at MTU 517, subscribed and told our name`() {
    rig.start("alice")
    val gatt = rig.found(carol)
    val cccd = gatt.getService(SERVICE).getCharacteristic(CHAR).getDescriptor(CCCD)
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.value)
    // received decodes as "type:text", and type 1 is the ANNOUNCE our central wrote to carol on
    // connect.
    assertEquals(listOf("1:alice"), rig.received(carol))
    rig.notify(gatt, rig.packets(Frame.ANNOUNCE, "carol", 517))
    rig.mesh.call("send", "carol", "x".repeat(1000))
    rig.settle()
    // A 1000-byte body makes a 1003-byte frame. At 514 bytes a packet, the frame splits into 511 +
    // 492 data bytes, which gives packets of 514 and 495. The drop(1) skips our ANNOUNCE.
    assertEquals(listOf(514, 495), Air.of(carol.address).drop(1).map { it.size })
  }

  @Test
  fun `a central peer's writes are answered and its subscription gets our name`() {
    rig.start("alice")
    rig.write(bob, rig.packets(Frame.ANNOUNCE, "bob", 23))
    // One response for the one packet written, but no ANNOUNCE goes back yet, because bob has not
    // subscribed.
    assertEquals(1, shadowOf(rig.server).responses.size)
    assertEquals(listOf<String>(), rig.received(bob))
    rig.subscribe(bob)
    assertEquals(listOf("1:alice"), rig.received(bob))
  }

  @Test
  fun `fragments in any order make one message, once the peer has announced a name`() {
    rig.start()
    // A DATA frame before any ANNOUNCE is dropped. The repeated ANNOUNCE must not bring a second
    // onPeerConnected event.
    rig.write(bob, rig.packets(Frame.DATA, "too early", 23))
    rig.write(bob, rig.packets(Frame.ANNOUNCE, "bob", 23))
    rig.write(bob, rig.packets(Frame.ANNOUNCE, "bob", 23))
    // A single-packet group whose frame claims 9 bytes but holds only type and one byte, so it
    // must produce no message.
    rig.write(bob, listOf(byteArrayOf(9, 0, 1, 0, 9, 2, 'h'.code.toByte()))) // length says 9, frame has 2
    // A 38-char text makes a 41-byte frame, which is three 17-byte packets. The seeded Random
    // keeps the shuffle the same on every run.
    rig.write(bob, rig.packets(Frame.DATA, "a message of three packets at this MTU", 23).shuffled(java.util.Random(1)))
    assertEquals(listOf("bob"), rig.names("onPeerConnected"))
    assertEquals(listOf(mapOf("peerId" to "bob", "text" to "a message of three packets at this MTU")), messages())
  }

  @Test
  fun `send writes over our central link, else notifies a subscribed central, else says why not`() {
    rig.start()
    rig.write(bob, rig.packets(Frame.ANNOUNCE, "bob", 23))
    rig.mesh.call("send", "bob", "not subscribed yet")
    // Bob has announced but has not subscribed, so the send fails and a diag event says so.
    assertTrue(rig.diags().last().contains("НЕ подписан"))
    rig.subscribe(bob)
    rig.notify(rig.found(carol), rig.packets(Frame.ANNOUNCE, "carol", 517))
    // Bob never changed his MTU, so the default 23 applies and every packet to him is at most 20
    // bytes, as checked below.
    rig.mesh.call("send", "bob", "to bob, cut to twenty-byte packets")
    rig.mesh.call("send", "carol", "to carol")
    rig.mesh.call("send", "dave", "to nobody")
    rig.settle()
    assertTrue(rig.diags().last().contains("нет живого линка к dave"))
    assertEquals(listOf("1:alice", "2:to bob, cut to twenty-byte packets"), rig.received(bob))
    assertTrue(Air.of(bob.address).all { it.size <= 20 })
    assertEquals(listOf("1:alice", "2:to carol"), rig.received(carol))
    // 4335 chars make a 4338-byte frame. At 17 data bytes a packet that needs 256 fragments, one
    // more than 255, so the send is refused with a diag event.
    rig.mesh.call("send", "bob", "x".repeat(255 * 17))
    rig.settle()
    assertTrue(rig.diags().last().contains(">255"))
  }

  @Test
  fun `broadcast reaches every named peer once, however many links it has`() {
    rig.start()
    bobAndCarol()
    // A third device announcing "carol" gives that name a second link. Broadcast still sends once
    // per name, so carol's first address gets exactly one copy.
    rig.write(rig.device("00:00:00:00:00:D0"), rig.packets(Frame.ANNOUNCE, "carol", 23)) // carol's second link
    rig.mesh.call("broadcast", "all")
    rig.settle()
    assertEquals(listOf("1:alice", "2:all"), rig.received(bob))
    assertEquals(listOf("1:alice", "2:all"), rig.received(carol))
  }

  /** kim reaches us by two links, as bob's central to our server and as carol found by our scan. */
  private fun sendToKimByTwoLinks(): BluetoothGatt = bobAndCarol("kim", "kim").also {
    rig.mesh.call("send", "kim", "one way")
    rig.settle()
  }

  /**
   * Reports to our server's callback that bob's central has disconnected.
   */
  private fun serverLinkLost() =
    shadowOf(rig.server).gattServerCallback.onConnectionStateChange(bob, 0, BluetoothProfile.STATE_DISCONNECTED)

  @Test
  fun `with two links to a peer the greater name sends by notify, and the peer goes with its last link`() {
    rig.start("mia")
    val gatt = sendToKimByTwoLinks()
    assertEquals(listOf("1:mia", "2:one way"), rig.received(bob))
    assertEquals(listOf("1:mia"), rig.received(carol))
    shadowOf(gatt).notifyDisconnection(carol.address)
    assertEquals(listOf<String>(), rig.names("onPeerDisconnected"))
    serverLinkLost()
    assertEquals(listOf("kim"), rig.names("onPeerDisconnected"))
  }

  @Test
  fun `the smaller name keeps writing over its central link, and the peer goes with either link last`() {
    // "amy" sorts before "kim", so the message is written over the central link to carol's
    // address.
    rig.start("amy")
    val gatt = sendToKimByTwoLinks()
    assertEquals(listOf("1:amy", "2:one way"), rig.received(carol))
    serverLinkLost()
    assertEquals(listOf<String>(), rig.names("onPeerDisconnected"))
    shadowOf(gatt).notifyDisconnection(carol.address)
    assertEquals(listOf("kim"), rig.names("onPeerDisconnected"))
  }

  @Test
  fun `a central that leaves our server takes only its own notifies with it`() {
    rig.start()
    val dave = rig.device("00:00:00:00:00:D0")
    for ((peer, name) in listOf(bob to "bob", dave to "dave")) {
      rig.write(peer, rig.packets(Frame.ANNOUNCE, name, 23))
      rig.subscribe(peer)
    }
    // the radio thread holds its work until settle, so bob goes while both messages wait
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).pause() }
    rig.mesh.call("send", "bob", "to bob, in two packets")
    rig.mesh.call("send", "dave", "to dave, in two packets")
    serverLinkLost()
    rig.settle()
    // Dave still gets his full message; only the notifies meant for bob's link are dropped.
    assertEquals(listOf("1:alice", "2:to dave, in two packets"), rig.received(dave))
  }

  @Test
  fun `stop and the module's OnDestroy close everything and let named peers go`() {
    rig.start()
    bobAndCarol()
    rig.mesh.call("stop")
    rig.settle()
    // Stopping emits onPeerDisconnected for each named peer, then asks the service to stop, closes
    // the server, stops the scan and unregisters the state receiver.
    assertEquals(setOf("bob", "carol"), rig.names("onPeerDisconnected").toSet())
    assertEquals(BleMeshService::class.java.name, shadowOf(rig.app).nextStoppedService.component?.className)
    assertTrue(shadowOf(rig.server).isClosed)
    assertTrue(shadowOf(rig.adapter.bluetoothLeScanner).activeScans.isEmpty())
    assertFalse(shadowOf(rig.app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })

    // ensureRunning opens a new server, and rig.server always reads the last one opened.
    rig.mesh.call("ensureRunning")
    assertFalse(shadowOf(rig.server).isClosed)
    // destroy runs the module's OnDestroy, which closes that server too.
    rig.mesh.destroy()
    assertTrue(shadowOf(rig.server).isClosed)
  }

  @Test
  fun `Bluetooth off tears the radio down, on starts it again after the delay`() {
    rig.start()
    bobAndCarol()
    rig.switchBluetooth(BluetoothAdapter.STATE_OFF)
    assertTrue(shadowOf(rig.server).isClosed)
    assertEquals(setOf("bob", "carol"), rig.names("onPeerDisconnected").toSet())
    rig.switchBluetooth(BluetoothAdapter.STATE_ON)
    // At 1100 ms after Bluetooth comes back on, no new server has been opened yet. After 100 ms
    // more, the restart has opened the second server and started one scan.
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
    assertEquals(1, RadioGattServer.opened.size)
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    assertEquals(2, RadioGattServer.opened.size)
    assertEquals(1, shadowOf(rig.adapter.bluetoothLeScanner).activeScans.size)
  }

  @Test
  fun `a dead stack object on write restarts the radio, but not again within the cooldown`() {
    rig.start()
    val gatt = rig.found(carol)
    rig.notify(gatt, rig.packets(Frame.ANNOUNCE, "carol", 517))
    shadowOf(gatt).setGattCallback(null) // the stack object is gone: writes throw IllegalStateException
    rig.mesh.call("send", "carol", "lost")
    rig.settle()
    // The failed write sets off a radio restart. The 1200 ms covers its delay, so a second server
    // opens.
    ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
    assertEquals(2, RadioGattServer.opened.size)
    // The restart started a new scan, so bob is found through the new scan callback.
    val again = rig.found(bob)
    rig.notify(again, rig.packets(Frame.ANNOUNCE, "bob", 517))
    shadowOf(again).setGattCallback(null)
    rig.mesh.call("send", "bob", "lost too")
    rig.settle()
    ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
    // A second dead object comes within the cooldown after the last restart, so no third server is
    // opened.
    assertEquals(2, RadioGattServer.opened.size)
  }
}
