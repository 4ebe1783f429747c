/*
 * Runs one Bluetooth LE mesh node that acts at the same time as a central (scanning for the
 * configured service UUID and connecting over GATT) and as a peripheral (a GATT server plus
 * connectable advertising). As a central, each connection goes through this chain: MTU request,
 * service discovery, notify subscription through the CCCD, then an ANNOUNCE frame carrying the
 * local name. Outgoing frames are cut into MTU-sized fragments and queued on a single tx thread,
 * in one write pump per central link or in the shared notify pump; each write or notification
 * callback moves its pump along. Incoming packets pass through a per-link reassembler; ANNOUNCE
 * names the link and DATA becomes onMessage. Links live in two address-keyed maps, and stack
 * failures or Bluetooth toggles tear the radio down and restart it, so configure and context must
 * be set before start.
 */
package expo.modules.blemesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * BLE-меш: ядро одновременно работает как Central (scan + connectGatt)
 * и как Peripheral (GATT-сервер + advertise) для всех устройств,
 * рекламирующих UUID сервиса.
 */
internal class BleMeshCore {

    // ── Конфиг ────────────────────────────────────────────────────────
    private var serviceUuid: UUID = UUID.fromString("B21D0001-9E7A-4C31-8F2E-A1B2C3D4E5F6")
    /**
     * Overwritten by configure with a value derived from serviceUuid; both the server
     * characteristic and the client lookup read it, so it must be final before start.
     */
    private var charUuid: UUID = UUID.fromString("B21D0001-9E7A-4C31-8F2E-A1B2C3D4E5F7")
    /**
     * Standard Client Characteristic Configuration Descriptor; writing a nonzero first byte to it
     * turns notifications on.
     */
    private val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Sent in every ANNOUNCE frame and compared with peer names in dedup; stays empty until
     * configure runs.
     */
    private var localName: String = ""
    // Тексты уведомления BleMeshService.
    var noticeTitle: String? = null
    var noticeBody: String? = null

    /**
     * Single event sink for onDiag, onMessage, onPeerConnected and onPeerDisconnected; while it is
     * null, every event is dropped because each call site uses a safe call.
     */
    var emit: ((String, Map<String, Any?>) -> Unit)? = null
    /**
     * Must be set before start: getAdapter and getBtManager dereference it with !!.
     */
    var context: Context? = null

    /**
     * Main-thread handler; teardown and the delayed restart run here, not on the tx thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by start and cleared by stop; restartRadio and the delayed start both check it, so a
     * stop beats a pending restart.
     */
    private var wantRunning = false

    // ── Перезапуск стека ──────────────────────────────────────────────
    private var lastRestartAt = 0L
    private val RESTART_COOLDOWN_MS = 5_000L      // не чаще раза в 5 с — иначе петля
    private val RESTART_DELAY_MS = 1_200L         // пауза перед повторным start()
    private var btWatcher: BroadcastReceiver? = null
    private var scanner: BluetoothLeScanner? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var gattServer: BluetoothGattServer? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    // Вся передача идёт через один поток; состояние очередей живёт только на нём,
    // радио-колбэки постят туда же.
    private val txThread = HandlerThread("rh-ble-tx").apply { start() }
    /**
     * Pump methods (enqueue, onSent, clear) and fragment numbering run only inside posts to this
     * scheduler, which keeps them on one thread.
     */
    private val tx = HandlerScheduler(Handler(txThread.looper))

    // Общая очередь notify для всех подписанных централов.
    private val serverPump = BleTxPump<Pair<BluetoothDevice, ByteArray>>(tx, "notify", ::diag) { pair -> notifyOne(pair) }

    // Один линк к пиру: Central-сторона (clientGatt) или Peripheral-сторона (serverDevice).
    private class Link {
        /**
         * One reassembler per link, so fragments arriving from different addresses never mix.
         */
        val rx = Reassembler()
        /**
         * Null until an ANNOUNCE arrives; DATA on an unnamed link is dropped, and sendFrame,
         * broadcast and dropIfGone match links only by this name.
         */
        var name: String? = null          // задаётся ANNOUNCE-кадром — до него мы
                                          // не знаем, кто это
        var mtu: Int = 23                 // дефолт GATT; растёт onMtuChanged
        // Дублирующий central-линк: через него не пишем. См. dedup().
        var secondary = false
        // Очередь записи central-линка, создаётся лениво в writeChunks().
        var clientPump: BleTxPump<ByteArray>? = null
        // Central-сторона: BluetoothGatt от connectGatt (если мы — централ)
        var clientGatt: BluetoothGatt? = null
        /**
         * Filled in onServicesDiscovered; until then writeOne returns false and sendFrame skips
         * the link.
         */
        var clientChar: BluetoothGattCharacteristic? = null
        // Peripheral-сторона: устройство централа, подключившегося к нашему серверу
        var serverDevice: BluetoothDevice? = null
        /**
         * Reflects the most recent CCCD write: true only when its first byte was nonzero.
         */
        var subscribed: Boolean = false
    }

    // Карты линков
    private val byClientAddr = ConcurrentHashMap<String, Link>()   // мы → их
    /**
     * Keyed by the remote central's address; the same peer name can appear in both maps at once,
     * which is the case dedup handles.
     */
    private val byServerAddr = ConcurrentHashMap<String, Link>()   // их → мы

    // MTU по адресу: может прийти раньше, чем создан Link для этого адреса.
    private val mtuByAddr = ConcurrentHashMap<String, Int>()
    /**
     * Names that have already produced onPeerConnected; dropIfGone removes a name and teardown
     * clears them all, so a later ANNOUNCE reports the peer again.
     */
    private val announced: MutableSet<String> = java.util.Collections.newSetFromMap(ConcurrentHashMap())

    // ── Central: сканер ───────────────────────────────────────────────
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // The link is put in the map before connectGatt, so repeated scan results for the same
            // address never start a second connection.
            if (byClientAddr.containsKey(device.address)) return
            val link = Link()
            byClientAddr[device.address] = link
            // autoConnect is false, so this is a direct connection attempt; the callback chain
            // continues in gattClientCallback.
            link.clientGatt = device.connectGatt(context, false, gattClientCallback)
        }
    }

    // ── Central: GATT-клиент ──────────────────────────────────────────
    private val gattClientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // The first step of the client chain; onMtuChanged then starts discovery, which
                // leads to subscription and announce.
                BluetoothProfile.STATE_CONNECTED -> gatt.requestMtu(517)   // максимальный ATT MTU
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The link is removed before its pump is cleared, so later write callbacks for
                    // this address find no link and return.
                    val link = byClientAddr.remove(gatt.device.address)
                    gatt.close()
                    // The pump is cleared on the tx thread, which owns it; the reason text goes
                    // into the pump's diagnostics.
                    link?.clientPump?.let { p -> tx.post { p.clear("central-линк разорван") } }
                    // The peer is reported gone only if no other link still carries its name.
                    link?.name?.let { dropIfGone(it) }
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val link = byClientAddr[gatt.device.address] ?: return
            // Passes the result of the previous write to the link's pump; the status is reduced to
            // success or failure.
            tx.post { link.clientPump?.onSent(status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Stored by address so newServerLink can pick it up if a server link for this address
            // is created later.
            mtuByAddr[gatt.device.address] = mtu
            byClientAddr[gatt.device.address]?.mtu = mtu
            byServerAddr[gatt.device.address]?.mtu = mtu
            // Discovery is started only from here, so it always follows the MTU callback.
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // If the service or characteristic is missing, the link stays without clientChar and
            // is never used for sending.
            val service = gatt.getService(serviceUuid) ?: return
            val characteristic = service.getCharacteristic(charUuid) ?: return
            val link = byClientAddr[gatt.device.address] ?: return
            link.clientChar = characteristic
            // Подписка на notify: локально и через CCCD на той стороне.
            gatt.setCharacteristicNotification(characteristic, true)
            // Without a CCCD no descriptor write is made, so onDescriptorWrite never fires and
            // this side never announces itself.
            characteristic.getDescriptor(cccdUuid)?.let { descriptor ->
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Подписались — представляемся своим именем.
            val link = byClientAddr[gatt.device.address] ?: return
            // The announce is sent whatever the descriptor write status was.
            writeChunks(link, announceFrame())
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // The value is read from the characteristic object right away; a null value ends
            // handling.
            val value = ch.value ?: return
            val link = byClientAddr[gatt.device.address] ?: return
            handleIncoming(link, value)
        }
    }

    // ── Peripheral: GATT-сервер ───────────────────────────────────────
    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, ch: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            // A link is created on the first write from a central, even before it subscribes.
            val link = byServerAddr.getOrPut(device.address) { newServerLink(device) }
            handleIncoming(link, value)
            // The characteristic only advertises write-without-response, but a request that asks
            // for a response still gets GATT_SUCCESS.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            val link = byServerAddr.getOrPut(device.address) { newServerLink(device) }
            // For example, [0x01, 0x00] gives true, while [0x00, 0x00] or an empty value gives
            // false.
            link.subscribed = value.isNotEmpty() && value[0] != 0.toByte()
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            // Logged for every descriptor write, including one that unsubscribes; the announce
            // below goes only to subscribers.
            diag("ко мне подписались (central, mtu=${link.mtu}) → шлю имя")
            if (link.subscribed) notifyChunks(link, announceFrame())
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // Server-side MTU; a link that already exists takes it now, and a later one takes it
            // from mtuByAddr.
            mtuByAddr[device.address] = mtu
            byServerAddr[device.address]?.mtu = mtu
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // One notify pump is shared by every central, so any completion moves that one queue
            // along.
            tx.post { serverPump.onSent(status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                val link = byServerAddr.remove(device.address)
                // Only queued packets addressed to this device are removed; other centrals'
                // packets stay in the shared pump.
                tx.post { serverPump.clear("peripheral-линк разорван") { it.first.address == device.address } }
                link?.name?.let { dropIfGone(it) }
            }
        }
    }

    /**
     * Has no overrides, so advertising results produce no events.
     */
    private val advertiseCallback = object : AdvertiseCallback() {}

    /**
     * Returns the adapter, or null when the device has none.
     */
    private fun getAdapter(): BluetoothAdapter? =
        (context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun getBtManager(): BluetoothManager =
        context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private fun diag(note: String) {
        // Sent through the same sink as other events, under the name onDiag.
        emit?.invoke("onDiag", mapOf("note" to note))
    }

    // ── Публичные действия ────────────────────────────────────────────
    fun configure(serviceUuidStr: String, name: String, title: String? = null, body: String? = null) {
        noticeTitle = title
        noticeBody = body
        // UUID.fromString throws on a malformed string; the title and body assigned above stay set
        // in that case.
        serviceUuid = UUID.fromString(serviceUuidStr)
        // Детерминированно: char = service с инвертированным младшим битом.
        charUuid = UUID(serviceUuid.mostSignificantBits, serviceUuid.leastSignificantBits xor 1L)
        localName = name
    }

    fun start() {
        // With no adapter, start returns before setting wantRunning, so nothing is started and no
        // restart will follow.
        val adapter = getAdapter() ?: return
        wantRunning = true
        watchAdapter()
        context?.let { BleMeshService.start(it, noticeTitle, noticeBody) }

        // Peripheral GATT server
        if (gattServer == null) {
            // The server is opened only while gattServer is null; a second start reuses it.
            gattServer = getBtManager().openGattServer(context, serverCallback)
            // Centrals subscribe for notifications and write without response; PERMISSION_WRITE
            // allows the writes that reach onCharacteristicWriteRequest.
            val char = BluetoothGattCharacteristic(
                charUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            // CCCD: без него централ не сможет subscribe → не получит notify.
            char.addDescriptor(BluetoothGattDescriptor(
                cccdUuid,
                BluetoothGattDescriptor.PERMISSION_READ or
                        BluetoothGattDescriptor.PERMISSION_WRITE
            ))
            val svc = BluetoothGattService(serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY)
            svc.addCharacteristic(char)
            gattServer?.addService(svc)
            // Kept for notifyOne, which reuses this one object for every notification.
            notifyChar = char
        }

        // Advertise: connectable, с UUID сервиса, без имени устройства.
        advertiser = adapter.bluetoothLeAdvertiser
        // The device name is left out of the advertisement; peers learn the name only from
        // ANNOUNCE.
        advertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(serviceUuid))
                .build(),
            advertiseCallback)

        // Scan с фильтром по UUID сервиса — найденные устройства подключаем как централ.
        scanner = adapter.bluetoothLeScanner
        // The scan filter limits results to devices advertising the same service UUID, and each
        // one gets one connection attempt.
        scanner?.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build()),
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build(),
            scanCallback)
    }

    fun stop() {
        // Флаг — первым: после него restartRadio() стек уже не поднимет.
        wantRunning = false
        unwatchAdapter()
        context?.let { ctx ->
            BleMeshService.stop(ctx)
        }
        // Uses the same teardown path as a restart, so known peers receive onPeerDisconnected.
        teardownRadio("mesh остановлен")
    }

    /**
     * Гасит радио: скан, рекламу, все линки и GATT-сервер. Пиры с известным
     * именем получают onPeerDisconnected.
     */
    private fun teardownRadio(reason: String) {
        // Each step is wrapped on its own, so one failing call does not stop the rest of the
        // teardown.
        try { scanner?.stopScan(scanCallback) } catch (_: Exception) {}
        try { advertiser?.stopAdvertising(advertiseCallback) } catch (_: Exception) {}
        // Очереди живут на потоке tx — чистим их там же.
        val pumps = ArrayList<BleTxPump<ByteArray>>()
        // Pumps are collected here and cleared later on tx, because the maps are emptied below
        // before that post runs.
        for (l in byClientAddr.values) l.clientPump?.let { pumps.add(it) }
        tx.post { for (p in pumps) p.clear(reason); serverPump.clear(reason) }
        // Each distinct name gets one onPeerDisconnected, even when it had both a client link and
        // a server link.
        for (peer in (byClientAddr.values + byServerAddr.values)
                .mapNotNull { it.name }.distinct()) {
            emit?.invoke("onPeerDisconnected", mapOf("peerId" to peer))
        }
        for (l in byClientAddr.values) try { l.clientGatt?.close() } catch (_: Exception) {}
        // Clearing announced and mtuByAddr makes every peer announce again and renegotiate MTU
        // after the next start.
        byClientAddr.clear(); byServerAddr.clear(); announced.clear(); mtuByAddr.clear()
        try { gattServer?.close() } catch (_: Exception) {}
        gattServer = null; notifyChar = null
        advertiser = null; scanner = null
    }

    /**
     * Стек развалился под нами — закрыть всё и подняться заново
     * (не чаще RESTART_COOLDOWN_MS).
     */
    private fun restartRadio(reason: String) {
        // After stop, restart requests are ignored.
        if (!wantRunning) return
        val now = SystemClock.elapsedRealtime()
        // Example: a restart at 10 000 ms, then a request at 13 000 ms gives a difference of 3 000
        // < 5 000, so the request is dropped.
        if (now - lastRestartAt < RESTART_COOLDOWN_MS) return
        lastRestartAt = now
        diag("стек Bluetooth поднимается заново: $reason")
        // Teardown runs on main, then start follows after RESTART_DELAY_MS, and only if the mesh
        // is still wanted and the adapter is on.
        main.post {
            teardownRadio("стек Bluetooth перезапущен")
            main.postDelayed({ if (wantRunning && adapterOn()) start() }, RESTART_DELAY_MS)
        }
    }

    private fun adapterOn(): Boolean = try {
        // Any exception, including a null context, counts as the adapter being off.
        getAdapter()?.isEnabled == true
    } catch (_: Exception) { false }

    // ── Watcher выключателя Bluetooth ─────────────────────────────────
    // Выключили — гасим радио; включили — поднимаем стек заново.
    private fun watchAdapter() {
        // Registers at most one receiver; a second start leaves the existing one in place.
        if (btWatcher != null) return
        val ctx = context ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                // A missing intent or extra gives -1 or null, which matches neither branch.
                when (i?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> {
                        diag("Bluetooth выключен")
                        // Only teardown runs here; wantRunning stays true, so the STATE_ON branch
                        // can bring the stack back.
                        main.post { teardownRadio("Bluetooth выключен") }
                    }
                    BluetoothAdapter.STATE_ON -> {
                        // сбрасываем кулдаун, чтобы перезапуск не был пропущен
                        lastRestartAt = 0L
                        restartRadio("Bluetooth включён")
                    }
                }
            }
        }
        try {
            ctx.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            // btWatcher is set only after a successful registration, so a failed one is retried on
            // the next start.
            btWatcher = receiver
        } catch (_: Exception) {}
    }

    private fun unwatchAdapter() {
        // Does nothing when no receiver is registered, so calling stop twice is harmless.
        val r = btWatcher ?: return
        context?.let { ctx ->
            try { ctx.unregisterReceiver(r) } catch (_: Exception) {}
        }
        btWatcher = null
    }

    /** Личное сообщение одному пиру (тип кадра 2). */
    fun send(name: String, text: String) {
        // Gives no result: the delivery outcome is reported only through onDiag.
        sendFrame(Frame.encode(Frame.DATA, text.toByteArray(Charsets.UTF_8)), name)
    }

    /** Сообщение всем пирам с известным именем, каждому по одному разу. */
    fun broadcast(text: String) {
        // The frame is encoded once and the same bytes go to every recipient.
        val f = Frame.encode(Frame.DATA, text.toByteArray(Charsets.UTF_8))
        val recs = ArrayList<String>()
        byClientAddr.values.forEach { l -> l.name?.let { recs.add(it) } }
        byServerAddr.values.forEach { l -> l.name?.let { recs.add(it) } }
        // toSet removes names found in both maps, so a peer with two links gets the message once.
        for (rec in recs.toSet()) sendFrame(f, rec)
    }

    /**
     * Выбор канала к пиру: сначала свой central-линк (кроме secondary),
     * затем notify через наш GATT-сервер, если пир подписан.
     */
    private fun sendFrame(f: ByteArray, peerId: String) {
        // First choice: a primary central link with a discovered characteristic.
        byClientAddr.values.firstOrNull {
            it.name == peerId && !it.secondary && it.clientGatt != null && it.clientChar != null
        }?.let { l -> writeChunks(l, f); return }
        // Second choice: notify to a peer's central that has subscribed to our characteristic.
        byServerAddr.values.firstOrNull {
            it.name == peerId && it.serverDevice != null && it.subscribed
        }?.let { l -> notifyChunks(l, f); return }
        // Only a diagnostic tells apart a connected but unsubscribed peer from one with no link at
        // all.
        if (byServerAddr.values.any { it.name == peerId && it.serverDevice != null }) {
            diag("send: $peerId подключён, но НЕ подписан на notify — ${f.size} б НЕ отправлено")
            return
        }
        diag("send: нет живого линка к $peerId — ${f.size} б НЕ отправлено")
    }

    private fun fragments(frame: ByteArray, chunk: Int): List<ByteArray> {
        // Заголовок: msgId(1) + idx(1) + cnt(1)
        val payloadSize = max(1, chunk - Frame.FRAG_HDR)
        // Ceiling division: a 40-byte frame with 17-byte payloads gives (40 + 16) / 17 = 3
        // fragments; an empty frame still gives 1.
        val cnt = max(1, (frame.size + payloadSize - 1) / payloadSize)
        // Both the index and the count fit in one byte, so more than 255 fragments means the frame
        // cannot be sent at this chunk size.
        if (cnt > 255) return emptyList()   // больше не лезет в 1 байт
        // One counter shared by all links, wrapping from 255 to 0; it only advances after the
        // count check passes.
        txMsgId = (txMsgId + 1) and 0xFF
        val msgId = txMsgId
        val out = ArrayList<ByteArray>(cnt)
        for (idx in 0 until cnt) {
            val from = idx * payloadSize
            val to = min(from + payloadSize, frame.size)
            val pkt = ByteArray(Frame.FRAG_HDR + (to - from))
            // Every fragment of a frame carries the same msgId, its own index and the total count.
            pkt[0] = msgId.toByte()
            pkt[1] = idx.toByte()
            pkt[2] = cnt.toByte()
            System.arraycopy(frame, from, pkt, Frame.FRAG_HDR, to - from)
            out.add(pkt)
        }
        return out
    }

    /**
     * Changed only inside fragments, which runs from tx posts.
     */
    private var txMsgId = 0

    /** Отправка кадра через central-линк: нарезка под MTU и очередь записи линка. */
    private fun writeChunks(l: Link, frame: ByteArray) {
        // 3 байта MTU уходят на заголовок ATT
        val chunk = Math.max(20, l.mtu - 3)
        // The chunk size is taken from the MTU at call time, before the post; fragmenting and
        // queuing happen on tx.
        tx.post {
            val pkts = fragments(frame, chunk)
            if (pkts.isEmpty()) {
                diag("tx: кадр ${frame.size} б не нарезался при mtu=${l.mtu} (>255 фрагментов) — MTU не согласован")
                return@post
            }
            // The pump is created on the tx thread at the first send and then reused for every
            // later frame on this link.
            var p = l.clientPump
            // Очередь записи создаётся при первой отправке, одна на линк.
            if (p == null) {
                p = BleTxPump(tx, "write→${l.name ?: "?"}",
                              { diag(it) },
                              { pkt -> writeOne(l, pkt) })
                l.clientPump = p
                diag("link ${l.name ?: "?"}: mtu=${l.mtu}, кадр ${frame.size} б -> ${pkts.size} фр.")
            }
            // The whole frame's fragments are queued together, and the pump sends them with
            // writeOne.
            p.enqueue(pkts)
        }
    }

    /** Link для централа, подключившегося к нашему GATT-серверу. */
    private fun newServerLink(device: BluetoothDevice): Link =
        Link().also {
            // Set only for server links, and sendFrame's notify path requires it.
            it.serverDevice = device
            // MTU мог прийти раньше, чем создан Link; иначе дефолт GATT.
            it.mtu = mtuByAddr[device.address] ?: 23
        }

    /** Отправка кадра через notify подключённому централу. */
    private fun notifyChunks(l: Link, frame: ByteArray) {
        // Returns quietly for a link that has no server device.
        val device = l.serverDevice ?: return
        val chunk = Math.max(20, l.mtu - 3)
        tx.post {
            val pkts = fragments(frame, chunk)
            if (pkts.isEmpty()) {
                diag("tx: кадр ${frame.size} б не нарезался при mtu=${l.mtu} (>255 фрагментов) — MTU не согласован")
                return@post
            }
            // Each fragment is paired with its device, which lets the shared queue be cleared per
            // device on disconnect.
            serverPump.enqueue(pkts.map { device to it })
        }
    }

    /** Запись одного пакета в характеристику пира (без ответа). */
    private fun writeOne(l: Link, pkt: ByteArray): Boolean {
        // Returns false until discovery has supplied both the GATT handle and the characteristic.
        val g = l.clientGatt ?: return false
        val c = l.clientChar ?: return false
        c.value = pkt
        // Without-response writes match the server characteristic's PROPERTY_WRITE_NO_RESPONSE;
        // completion still arrives through onCharacteristicWrite.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return try {
            g.writeCharacteristic(c)
        } catch (e: Exception) {
            // The failed packet is reported as not sent, and a dead stack also triggers a radio
            // restart.
            onStackException(e)
            false
        }
    }

    /** Один notify конкретному централу. */
    private fun notifyOne(pair: Pair<BluetoothDevice, ByteArray>): Boolean {
        val c = notifyChar ?: return false
        val s = gattServer ?: return false
        // The shared characteristic's value is overwritten with each packet just before it is
        // notified.
        c.value = pair.second
        return try {
            // confirm is false, so these are notifications, not indications.
            s.notifyCharacteristicChanged(pair.first, c, false)
        } catch (e: Exception) {
            onStackException(e)
            false
        }
    }

    /** Исключение, означающее мёртвый объект стека, ведёт к перезапуску радио. */
    private fun onStackException(e: Exception) {
        // DeadObjectException, directly or as the cause, and any IllegalStateException count as a
        // dead stack; other exceptions only fail the send.
        val stackDead = e is DeadObjectException ||
                e.cause is DeadObjectException ||
                e is IllegalStateException
        if (stackDead) restartRadio("объект стека мёртв (${e.javaClass.simpleName})")
    }

    private fun handleIncoming(l: Link, packet: ByteArray) {
        // feed may return zero or more complete frames for one packet; each is checked on its own.
        for (frame in l.rx.feed(packet)) {
            if (frame.size < 3) continue
            // Кадр: длина(2, без самих этих байтов) + тип(1) + данные
            val len = ((frame[0].toInt() and 0xFF) shl 8) or (frame[1].toInt() and 0xFF)
            // Frames whose length field disagrees with their real size are skipped without a
            // diagnostic.
            if (frame.size != len + 2) continue
            val type = frame[2]
            val payload = frame.copyOfRange(3, frame.size)
            when (type) {
                Frame.ANNOUNCE -> {   // ANNOUNCE: имя пира
                    val name = String(payload, Charsets.UTF_8)
                    // A later ANNOUNCE on the same link replaces the name, but onPeerConnected
                    // fires only for names not yet in announced.
                    l.name = name
                    announceIfNeeded(name)
                    // Runs after every ANNOUNCE, because the second link to a peer is only
                    // recognized once both links carry the name.
                    dedup(name)
                }
                Frame.DATA -> {   // сообщение
                    val peer = l.name ?: continue   // сообщение до announce — отбрасываем
                    val text = String(payload, Charsets.UTF_8)
                    // Frame types other than ANNOUNCE and DATA are ignored.
                    emit?.invoke("onMessage", mapOf("peerId" to peer, "text" to text))
                }
            }
        }
    }

    /** onPeerConnected — один раз на имя. */
    private fun announceIfNeeded(name: String) {
        // add returns false for a name already present, which keeps repeated announces from
        // reporting the peer again.
        if (announced.add(name)) {
            emit?.invoke("onPeerConnected", mapOf("peerId" to name, "name" to name))
        }
    }

    /** ANNOUNCE-кадр (тип 1) с нашим именем. */
    private fun announceFrame(): ByteArray =
        Frame.encode(Frame.ANNOUNCE, localName.toByteArray(Charsets.UTF_8))

    /** Пир отключён, только если у него не осталось ни одного линка. */
    private fun dropIfGone(peer: String) {
        // Both maps are checked, so losing one of two links to a peer emits nothing.
        if (byClientAddr.values.any { it.name == peer }) return
        if (byServerAddr.values.any { it.name == peer }) return
        // Removing the name lets the next ANNOUNCE from this peer raise onPeerConnected again.
        announced.remove(peer)
        emit?.invoke("onPeerDisconnected", mapOf("peerId" to peer))
    }

    /**
     * Два линка к одному пиру (наш central и его central к нашему серверу):
     * сторона с большим именем помечает свой central-линк secondary и шлёт
     * через notify. Сам линк не рвётся.
     */
    private fun dedup(peer: String) {
        // Acts only when this node has a central link to the peer and the peer also has a link
        // into our server.
        val central = byClientAddr.entries.firstOrNull { it.value.name == peer } ?: return
        if (byServerAddr.values.none { it.name == peer }) return
        // Lexicographic String comparison: with localName "bob" and peer "alice", this side marks
        // its central link secondary and sends by notify, while the other side keeps its central
        // link; equal names mark nothing.
        if (localName > peer && !central.value.secondary) {
            central.value.secondary = true
            diag("дубль-линк к $peer: шлю одной стороной (линк НЕ рву — соединение общее)")
        }
    }
}
