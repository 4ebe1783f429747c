package expo.modules.blemesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import radio.Air
import radio.RadioGattServer
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The host app and the peer phones around one BleMeshModule, as HostExample and the tests play
 * them: the module is loaded through the Expo stand-in, the peers talk to it over the radio
 * stand-in.
 */
class MeshRig(private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val app = RuntimeEnvironment.getApplication()
  val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  val events = ArrayList<Pair<String, Map<String, Any?>>>()
  val mesh = ModuleHolder(BleMeshModule(), AppContext(app, null)) { name, body ->
    events += name to body
    onEvent(name, body)
  }
  private var msgId = 0

  init { RadioGattServer.reset() }

  /** Bluetooth on and granted as the user would, then the module loaded, configured and started. */
  fun start(name: String = "alice", title: String? = null, body: String? = null) {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS) // the phone has been up for a while
    mesh.create()
    mesh.call("configure", SERVICE.toString(), name, title, body)
    mesh.call("start")
    settle()
  }

  val server get() = RadioGattServer.opened.last()
  val ourChar: BluetoothGattCharacteristic get() = server.getService(SERVICE).characteristics.single()

  fun names(event: String) = events.filter { it.first == event }.map { it.second["peerId"] }
  fun diags() = events.filter { it.first == "onDiag" }.map { it.second["note"] as String }

  /** Runs what the radio thread and the main thread have due now. */
  fun settle() {
    repeat(3) {
      ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** A peer's frame cut into packets of at most [size] bytes, each with its 3-byte fragment header. */
  fun packets(type: Byte, text: String, size: Int): List<ByteArray> {
    val chunks = Frame.encode(type, text.toByteArray()).toList().chunked(size - 3)
    msgId++
    return chunks.mapIndexed { i, c -> byteArrayOf(msgId.toByte(), i.toByte(), chunks.size.toByte()) + c }
  }

  /** What a peer got over the air, reassembled by our own Reassembler: "type:text" a frame. */
  fun received(peer: BluetoothDevice): List<String> = Reassembler().let { rx ->
    Air.of(peer.address).flatMap { rx.feed(it) }.map { "${it[2]}:${String(it, 3, it.size - 3)}" }
  }

  fun device(address: String): BluetoothDevice = ShadowBluetoothDevice.newInstance(address)

  /** A peer connected to our GATT server as central writes these packets, asking for responses. */
  fun write(peer: BluetoothDevice, packets: List<ByteArray>) {
    for (p in packets) server.gattServerCallback().onCharacteristicWriteRequest(peer, 1, ourChar, false, true, 0, p)
    settle()
  }

  fun subscribe(peer: BluetoothDevice) {
    server.gattServerCallback().onDescriptorWriteRequest(peer, 2, ourChar.getDescriptor(CCCD), false, true, 0,
      BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    settle()
  }

  /** A peer advertising our service is found by the scan; its GATT server lets our central in. */
  fun found(peer: BluetoothDevice): BluetoothGatt {
    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val char = BluetoothGattCharacteristic(CHAR,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE)
    char.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    service.addCharacteristic(char)
    shadowOf(peer).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(service) }
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(peer, null, -60, 0L))
    val gatt = shadowOf(peer).bluetoothGatts.last()
    shadowOf(gatt).notifyConnection(peer.address)
    settle()
    return gatt
  }

  /** The peer behind [gatt] notifies these packets to our central. */
  fun notify(gatt: BluetoothGatt, packets: List<ByteArray>) {
    val char = gatt.getService(SERVICE).getCharacteristic(CHAR)
    for (p in packets) {
      char.value = p
      shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, char, p)
    }
    settle()
  }

  fun switchBluetooth(state: Int) {
    shadowOf(adapter).setState(state)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    settle()
  }

  companion object {
    val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    val CHAR: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9F")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}

private fun android.bluetooth.BluetoothGattServer.gattServerCallback() = shadowOf(this).gattServerCallback
