// Stand-in for the Bluetooth radio under Robolectric (for the tests and HostExample): Robolectric's
// BluetoothGattServer does not shadow notifyCharacteristicChanged and its BluetoothGatt keeps only
// the latest packet written. These shadows send every notify (reporting onNotificationSent, as a
// radio does) and keep every packet notified or written, per device address. Registered in
// src/test/resources/robolectric.properties.
package radio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer

/** Packets sent over the air, by the address of the device that receives them. */
object Air {
  val packets = HashMap<String, MutableList<ByteArray>>()

  @Synchronized fun record(address: String, packet: ByteArray) {
    packets.getOrPut(address) { ArrayList() }.add(packet.copyOf())
  }

  @Synchronized fun of(address: String): List<ByteArray> = packets[address].orEmpty().toList()
}

@Implements(value = BluetoothGattServer::class, minSdk = 26)
class RadioGattServer : ShadowBluetoothGattServer() {
  @RealObject private lateinit var server: BluetoothGattServer

  @Implementation
  protected fun notifyCharacteristicChanged(
    device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean
  ): Boolean {
    Air.record(device.address, characteristic.value)
    gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
    return true
  }

  override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
    super.setGattServerCallback(callback)
    opened += server
  }

  companion object {
    /** Every GATT server opened, oldest first. */
    val opened = ArrayList<BluetoothGattServer>()

    /** Forgets what an earlier test opened and sent. */
    fun reset() {
      opened.clear()
      synchronized(Air) { Air.packets.clear() }
    }
  }
}

@Implements(value = BluetoothGatt::class, minSdk = 18)
class RadioGatt : ShadowBluetoothGatt() {
  @RealObject private lateinit var gatt: BluetoothGatt

  @Implementation
  override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
    val ok = super.writeCharacteristic(characteristic)
    if (ok) Air.record(gatt.device.address, characteristic.value)
    return ok
  }
}
