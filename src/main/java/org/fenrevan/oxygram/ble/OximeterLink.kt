/*
 * Runs the Bluetooth Low Energy side of the app: it scans for nearby oximeters, connects over
 * GATT, picks one of three wire protocols from the discovered services, polls for live readings
 * and passes every result to a Host. Each public method and each scan or GATT callback hands its
 * work to one background HandlerThread, so the fields are read and changed on that thread. A
 * connect moves through connection, MTU request, service discovery and notification subscription,
 * then a protocol-specific start that arms a one-second poll. A generation counter and checks
 * against the current GATT object make callbacks and delayed tasks from a closed or replaced link
 * do nothing. Outbound packets are split into chunks and sent one at a time through a write queue.
 */
package org.fenrevan.oxygram.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.FoundDevice
import org.fenrevan.oxygram.model.Phase
import org.fenrevan.oxygram.model.ProtocolKind
import org.fenrevan.oxygram.model.Reading
import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.UiState
import java.time.Instant
import java.time.ZonedDateTime
import java.util.ArrayDeque
import java.util.UUID

/**
 * Each instance owns one background thread, started at construction and ended by close(), and at
 * most one current GATT link.
 */
class OximeterLink(
    private val context: Context,
    private val host: Host
) {
    /**
     * Every call comes from the background thread, so any hand-off to the UI thread is up to the
     * implementation.
     */
    interface Host {
        /**
         * State changes arrive as functions of the current UiState, so several can build on one
         * another without this class keeping a copy.
         */
        fun onState(block: (UiState) -> UiState)
        /**
         * Called only for readings marked valid that carry both SpO2 and heart rate, stamped with
         * the phone's wall-clock time.
         */
        fun onSample(sample: Sample)
        /**
         * Called with true after the oximeter acknowledges a set-time command; the code here never
         * passes false.
         */
        fun onClockSynced(synced: Boolean)
        /**
         * Called with true when polling starts and with false when the link is torn down;
         * toldStreaming keeps the two calls paired.
         */
        fun onStreaming(active: Boolean)
        /**
         * Called at connect with the scan name or address, and again after service discovery with
         * the confirmed protocol label.
         */
        fun onMeta(name: String, address: String, protocol: String)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Dedicated looper thread for all Bluetooth work; close() quits it after pending tasks, and
     * tasks posted after that do not run.
     */
    private val ioThread = HandlerThread("OxyGramBle").apply { start() }
    private val io = Handler(ioThread.looper)

    /**
     * Latest scan result per address in discovery order; connectOnIo reads it for the chosen
     * device's name and guessed protocol.
     */
    private val seen = linkedMapOf<String, FoundDevice>()
    private var scanning = false

    private var gatt: BluetoothGatt? = null
    /**
     * Starts as the guess from the scan, then is replaced by the protocol chosen from the
     * discovered services; it selects the assembler, the commands and the chunk size.
     */
    private var kind: ProtocolKind = ProtocolKind.UNKNOWN
    private var targetAddress: String? = null
    private var targetName: String? = null
    /**
     * Set once discovery has been started, so it starts only once per link; the timeout and
     * disconnect handlers also read it to tell whether the link got past connecting.
     */
    private var servicesSeen = false
    /**
     * Automatic retries made for the current connect; at most one is allowed.
     */
    private var connectAttempts = 0
    /**
     * True while the Host has been told streaming started and not yet told it stopped.
     */
    private var toldStreaming = false

    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    /**
     * Starts at the BLE default of 23 bytes and is updated from onMtuChanged; only OXY_II uses it
     * to size chunks.
     */
    private var mtu = 23
    /**
     * OXY_II sequence number, one byte wide; each command takes the next value.
     */
    private var seq = 0
    /**
     * elapsedRealtime when the awaited reply was requested; the poll gives up on that reply after
     * 2000 ms.
     */
    private var expectAt = 0L
    /**
     * A clock set that waits until no reply is outstanding.
     */
    private var clockRequested = false
    /**
     * For OXY, switches reading requests from the realtime command to the sensors command after
     * three misses or a rejection.
     */
    private var useLegacy = false
    private var legacyMisses = 0
    /**
     * Records which command the outstanding OXY reading request used, so the reply is parsed to
     * match even if useLegacy changes meanwhile.
     */
    private var readingLegacy = false
    /**
     * The one reply currently awaited; the poll sends no new request until it is cleared or times
     * out.
     */
    private var expect = Expect.NONE
    private enum class Expect { NONE, INFO, READING, CLOCK }

    /**
     * Turn notification bytes into whole frames, each checked with its own CRC; all are cleared on
     * connect, and the OXY and OXY_II ones also when a reply times out.
     */
    private val oxyAsm = FrameAssembler(OxyProtocol.SYNC_RESPONSE) { b, s, l -> Crc.oxy(b, s, l) }
    private val oxy2Asm = FrameAssembler(OxyIIProtocol.LEAD) { b, s, l -> Crc.oxyII(b, s, l) }
    private val pc60Asm = Pc60Assembler()

    /**
     * Pending write chunks; while writeBusy is true the head is the chunk in flight, and it is
     * removed only when that write completes.
     */
    private val writes = ArrayDeque<ByteArray>()
    private var writeBusy = false
    /**
     * Grows with every write started; finishWrite ignores any completion whose ticket is not the
     * latest one, such as a stale 40 ms timer.
     */
    private var activeTicket = 0
    /**
     * Increased on each fresh connect and on shutdown; delayed tasks capture it and do nothing
     * once it has moved, so they cannot act on a newer link.
     */
    private var generation = 0

    /**
     * pollArmed keeps ensurePoll from starting a second poll loop; polling lets the running loop
     * end itself.
     */
    private var pollArmed = false
    private var polling = false

    /**
     * Returns null on a device without a Bluetooth adapter.
     */
    private fun getAdapter(): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return mgr.adapter
    }

    fun startScan() {
        io.post { startScanOnIo() }
    }

    /**
     * Reports a stop only when a scan was running, and leaves the phase alone unless it is still
     * SCANNING, so a connect in progress keeps its phase.
     */
    fun stopScan() {
        io.post {
            val was = scanning
            stopScanOnIo()
            if (was) state { it.copy(
                phase = if (it.phase == Phase.SCANNING) Phase.IDLE else it.phase,
                status = "Scan stopped", scanning = false
            ) }
        }
    }

    /**
     * fresh = true resets the retry count and closes any current link before the new attempt.
     */
    fun connect(address: String) {
        io.post { connectOnIo(address, fresh = true) }
    }

    /**
     * Not an error: the reason replaces the message only if the link was streaming.
     */
    fun disconnect() {
        io.post { shutdown(reason = "Disconnected", phase = Phase.IDLE, error = false) }
    }

    /**
     * The clock command goes out now if no reply is awaited, otherwise on a later poll; PC60, an
     * unknown protocol or no link get a notice instead.
     */
    fun setClockToNow() {
        io.post { requestClock() }
    }

    /**
     * Shutdown runs on the io thread before it quits.
     */
    fun close() {
        io.post {
            shutdown(reason = "Closed", phase = Phase.IDLE, error = false)
            ioThread.quitSafely()
        }
    }

    // ---- scanning ----

    private fun startScanOnIo() {
        // Without an adapter only the picker and message change, and nothing is started.
        val adapter = getAdapter() ?: return state {
            it.copy(showPicker = false, message = "This phone has no Bluetooth.", messageIsError = true)
        }
        if (!adapter.isEnabled) return state {
            it.copy(phase = Phase.IDLE, showPicker = false, scanning = false,
                message = "Turn Bluetooth on, then scan again.", messageIsError = true)
        }
        // Stops any running scan first so the callback is not registered twice, and drops an
        // earlier scan's timer so it cannot end this one.
        stopScanOnIo()
        io.removeCallbacksAndMessages(scanCallback)
        // Each scan starts from an empty list, so devices from earlier scans disappear.
        seen.clear()
        scanning = true
        state { it.copy(phase = Phase.SCANNING, status = "Looking for a Wellue oximeter",
            showPicker = true, scanning = true, devices = emptyList(), message = null) }

        // Low-latency mode reports devices as fast as the stack allows, which suits a short, fixed
        // scan window.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // A null filter reports every advertiser, and ingest classifies them; if the scanner
            // is null nothing starts, but the timer below still ends the scanning state.
            adapter.bluetoothLeScanner?.startScan(null, settings, scanCallback)
        } catch (e: SecurityException) {
            scanning = false
            return state { it.copy(phase = Phase.ERROR, scanning = false,
                message = "Bluetooth permission is required to scan.", messageIsError = true) }
        }
        // scanCallback is the token, so the next startScanOnIo can remove this timer; after
        // SCAN_MS it stops the scan only if it is still running, and changes the phase only if it
        // is still SCANNING.
        io.postAtTime({
            if (scanning) {
                stopScanOnIo()
                state { cur ->
                    val any = cur.devices.any { it.kind != ProtocolKind.UNKNOWN }
                    cur.copy(phase = if (cur.phase == Phase.SCANNING) Phase.IDLE else cur.phase,
                        scanning = false,
                        status = if (any) "Choose an oximeter" else "No Wellue oximeter found")
                }
            }
        }, scanCallback, SystemClock.uptimeMillis() + SCAN_MS)
    }

    /**
     * Does nothing when no scan is running, so callers may call it unconditionally; errors from
     * the stack while stopping are swallowed.
     */
    private fun stopScanOnIo() {
        if (!scanning) return
        scanning = false
        try { getAdapter()?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
    }

    /**
     * Each callback only posts to io, so ingest and the scanning flag are handled on the one
     * thread.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            io.post { ingest(result) }
        }
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            io.post { results.forEach { ingest(it) } }
        }
        // The stack's error code is shown as it is; the pending timer then finds scanning false
        // and does nothing.
        override fun onScanFailed(errorCode: Int) {
            io.post {
                scanning = false
                state { it.copy(phase = Phase.ERROR, status = "Scan failed", scanning = false,
                    message = "Bluetooth scan failed ($errorCode).", messageIsError = true) }
            }
        }
    }

    private fun ingest(result: ScanResult) {
        // A result posted before the scan stopped no longer belongs on the screen.
        if (!scanning) return
        val rec = result.scanRecord
        // Prefers the advertised name; reading the device's own name can throw SecurityException,
        // and then the advertised name, possibly null, is used.
        val name = try { rec?.deviceName ?: result.device.name } catch (_: SecurityException) { rec?.deviceName }
        val uuids = rec?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
        // DeviceNames gives the protocol guess from the name and the advertised service UUIDs.
        val classified = DeviceNames.classify(name, uuids)
        // Results without an address are dropped.
        val addr = result.device.address ?: return
        val fd = FoundDevice(
            name = DeviceNames.displayName(name, addr),
            address = addr,
            rssi = result.rssi,
            kind = classified
        )
        val prev = seen[addr]
        // An update is skipped only when the name and kind are unchanged and the signal got
        // weaker; for example, stored -60 with new -70 is ignored, while new -55 or an equal -60
        // replaces it.
        if (prev != null && prev.rssi > fd.rssi && prev.name == fd.name && prev.kind == fd.kind) return
        seen[addr] = fd
        // Known oximeters first, strongest signal first within each group
        val list = seen.values.sortedWith(
            compareBy<FoundDevice> { it.kind == ProtocolKind.UNKNOWN }.thenByDescending { it.rssi }
        )
        // The UI gets at most 12 devices from each group, known ones first, so at most 24 rows;
        // seen itself keeps every address.
        val known = list.filter { it.kind != ProtocolKind.UNKNOWN }.take(12)
        val unknown = list.filter { it.kind == ProtocolKind.UNKNOWN }.take(12)
        state { it.copy(phase = Phase.SCANNING, scanning = true, devices = known + unknown) }
    }

    // ---- link ----

    private fun connectOnIo(address: String, fresh: Boolean) {
        // Needs an enabled adapter; otherwise only a message is shown and any current link is left
        // alone.
        val adapter = getAdapter()
        if (adapter == null || !adapter.isEnabled) return state {
            it.copy(showPicker = false, message = "Turn Bluetooth on, then try the oximeter again.",
                messageIsError = true)
        }
        // A running scan is ended before connecting; the device list on screen stays as it is.
        stopScanOnIo()
        // A fresh connect resets the retry count and discards any existing link, with its polling
        // and streaming, before the new one starts.
        if (fresh) {
            connectAttempts = 0
            polling = false; pollArmed = false
            io.removeCallbacks(poll)
            if (toldStreaming) { toldStreaming = false; host.onStreaming(false) }
            closeGatt()
            generation++
        }
        // Captured for the timeout below; a retry keeps the same value because fresh is false.
        val myGen = generation
        targetAddress = address
        // Name and protocol come from the scan list when the address is there; an address not in
        // it uses the address as its name and UNKNOWN until services are found.
        val known = seen[address]
        targetName = known?.name ?: address
        kind = known?.kind ?: ProtocolKind.UNKNOWN
        servicesSeen = false
        useLegacy = false
        legacyMisses = 0
        expect = Expect.NONE
        clockRequested = false
        // Partial frames and queued chunks from a previous link must not reach the new one.
        oxyAsm.clear(); oxy2Asm.clear(); pc60Asm.clear()
        writes.clear(); writeBusy = false

        state { it.copy(phase = Phase.CONNECTING, status = "Connecting to $targetName", scanning = false,
            deviceName = targetName, deviceAddress = address, protocolLabel = kind.takeIf { k -> k != ProtocolKind.UNKNOWN }?.label,
            canSetClock = false, message = null, finger = Finger.UNKNOWN, liveSpo2 = null, liveHr = null) }
        host.onMeta(targetName ?: address, address, kind.label)

        val device = adapter.getRemoteDevice(address)
        // autoConnect false makes one direct attempt, and TRANSPORT_LE keeps dual-mode phones from
        // trying classic Bluetooth.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // After CONNECT_TIMEOUT_MS the attempt is abandoned only if this link is still current and
        // neither discovery nor streaming has started.
        io.postDelayed({
            if (myGen == generation && gatt != null && !servicesSeen && !toldStreaming) {
                shutdown(
                    reason = "The oximeter did not answer. Wake it and try again.",
                    phase = Phase.ERROR, error = true
                )
            }
        }, CONNECT_TIMEOUT_MS)
    }

    /**
     * Every handler posts to io and first checks that the GATT object is the current one, so
     * events from a closed link are dropped.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            io.post {
                if (g != gatt) return@post
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // High priority asks for a shorter connection interval, so replies come back
                    // sooner.
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    // When the MTU request is accepted, discovery waits for onMtuChanged; if it is
                    // refused, discovery starts at once, and the 1.5 s timer covers an MTU reply
                    // that never arrives.
                    val asked = g.requestMtu(517)
                    if (!asked) discover(g)
                    io.postDelayed({ if (gatt == g && !servicesSeen) discover(g) }, 1500L)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // True when the link never got as far as starting discovery or streaming.
                    val wasConnecting = !servicesSeen && !toldStreaming
                    // A 133 status before services were found gets exactly one retry, 700 ms
                    // later, unless a disconnect or another connect moved generation on meanwhile.
                    // The retry passes fresh = false, so connectAttempts and generation stay put
                    // and the first attempt's timeout still covers it.
                    if (wasConnecting && status == 133 && connectAttempts < 1) {
                        connectAttempts++
                        val address = targetAddress
                        val myGen = generation
                        closeGatt()
                        address?.let { a -> io.postDelayed({ if (myGen == generation) connectOnIo(a, fresh = false) }, 700L) }
                        if (address == null) {
                            if (gatt === g || toldStreaming) shutdown(
                                reason = if (wasConnecting) "Couldn't connect. Wake the oximeter and try again."
                                else "The oximeter closed the link. Readings already saved are still here.",
                                phase = if (wasConnecting) Phase.ERROR else Phase.IDLE, error = wasConnecting)
                        }
                    } else if (gatt === g || toldStreaming) {
                        // Only the current link, or one that was streaming, reports the drop; a
                        // stale callback changes nothing.
                        shutdown(
                            reason = if (wasConnecting) "Couldn't connect. Wake the oximeter and try again."
                            else "The oximeter closed the link. Readings already saved are still here.",
                            phase = if (wasConnecting) Phase.ERROR else Phase.IDLE,
                            error = wasConnecting)
                    }
                }
            }
        }

        // Keeps the new MTU only on success but starts discovery either way; discover() turns a
        // repeat into a no-op.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            io.post {
                if (g != gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) this@OximeterLink.mtu = mtu
                discover(g)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            io.post {
                if (g != gatt) return@post
                // A failed discovery ends the link as an error.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return@post shutdown("Couldn't read the oximeter services.", Phase.ERROR, true)
                }
                onServices(g)
            }
        }

        // The only descriptor written is the notification switch, so its success is the cue to
        // start the protocol.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            io.post {
                if (g != gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return@post shutdown("Couldn't subscribe to oximeter readings.", Phase.ERROR, true)
                }
                beginProtocol()
            }
        }

        // From API 33 the stack passes the value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            io.post { if (g == gatt) onBytes(value) }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // From API 33 the overload above handles notifications, so this one returns to avoid
            // handling the bytes twice; before that the value is read here, so the posted task
            // holds this notification's bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            val value = c.value ?: return
            io.post { if (g == gatt) onBytes(value) }
        }

        // A successful write moves the queue on; a failed one drops the whole queue, including the
        // rest of a split packet.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            io.post {
                if (g != gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) finishWrite(activeTicket)
                else { writeBusy = false; writes.clear()
                    Log.w(TAG, "write failed $status") }
            }
        }
    }

    /**
     * Discovery starts once per link, from whichever of the MTU callback, a refused MTU request or
     * the 1.5 s timer comes first.
     */
    private fun discover(g: BluetoothGatt) {
        if (servicesSeen || gatt !== g) return
        servicesSeen = true
        g.discoverServices()
    }

    /**
     * When a device offers more than one of the services, OXY_II wins over OXY, and OXY over PC60.
     */
    private fun onServices(g: BluetoothGatt) {
        val services = g.services.orEmpty()
        val oxy2 = services.firstOrNull { it.uuid.same(OxyIIProtocol.SERVICE) }
        val oxy = services.firstOrNull { it.uuid.same(OxyProtocol.SERVICE) }
        val pc = services.firstOrNull { it.uuid.same(Pc60Protocol.SERVICE) }
        val chosen = oxy2 ?: oxy ?: pc
        if (chosen == null) return shutdown("That Bluetooth device is not a supported Wellue oximeter.",
            Phase.ERROR, true)
        // The protocol chosen from the services overrides the guess from the scan.
        kind = when (chosen) { oxy2 -> ProtocolKind.OXY_II; oxy -> ProtocolKind.OXY; else -> ProtocolKind.PC60 }

        val notifyUuid = when (kind) {
            ProtocolKind.OXY_II -> OxyIIProtocol.NOTIFY
            ProtocolKind.OXY -> OxyProtocol.NOTIFY
            else -> Pc60Protocol.NOTIFY
        }
        val writeUuid = when (kind) {
            ProtocolKind.OXY_II -> OxyIIProtocol.WRITE
            ProtocolKind.OXY -> OxyProtocol.WRITE
            else -> Pc60Protocol.WRITE
        }
        notifyChar = chosen.getCharacteristic(UUID.fromString(notifyUuid))
        writeChar = chosen.getCharacteristic(UUID.fromString(writeUuid))
        // Without the notify characteristic no readings can arrive, so the link is closed.
        val n = notifyChar ?: return shutdown("The oximeter has no measurement channel.", Phase.ERROR, true)
        // Second onMeta, now carrying the confirmed protocol label.
        host.onMeta(targetName ?: "Oximeter", targetAddress ?: "", kind.label)
        state { it.copy(status = "Subscribing to ${kind.label}",
            deviceName = targetName, deviceAddress = targetAddress, protocolLabel = kind.label) }

        // Turns on local delivery of notifications; the device itself starts sending only after
        // its configuration descriptor (0x2902) is written.
        g.setCharacteristicNotification(n, true)
        val cccd = n.getDescriptor(UUID.fromString(CCCD))
        // Without that descriptor the protocol starts at once rather than waiting for
        // onDescriptorWrite.
        if (cccd == null) { beginProtocol(); return }
        val payload = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // API 33 returns a status code from writeDescriptor; older releases set the value on the
        // descriptor and get a Boolean back.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, payload) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run { cccd.value = payload; g.writeDescriptor(cccd) }
        }
        // A refused request ends the link; an accepted one continues in onDescriptorWrite.
        if (!ok) shutdown("Couldn't enable oximeter notifications.", Phase.ERROR, true)
    }

    private fun beginProtocol() {
        when (kind) {
            ProtocolKind.OXY_II -> {
                // The authentication payload is built from the current time in Unix seconds.
                val now = Instant.now().epochSecond
                // Authentication goes out as seq 0. The follow-up command uses seq 1 after 200 ms,
                // and the info request and polling start at 450 ms. Both delayed steps stop if the
                // link closed or was replaced, or the kind changed.
                val myGen = generation
                seq = 0
                enqueue(OxyIIProtocol.encode(OxyIIProtocol.CMD_AUTH, OxyIIProtocol.authPayload(now), seq))
                io.postDelayed({
                    if (gatt == null || myGen != generation || kind != ProtocolKind.OXY_II) return@postDelayed
                    seq = 1
                    enqueue(OxyIIProtocol.encode(OxyIIProtocol.CMD_SETUP, byteArrayOf(0), seq))
                }, 200L)
                io.postDelayed({
                    if (gatt == null || myGen != generation || kind != ProtocolKind.OXY_II) return@postDelayed
                    requestInfo()
                    ensurePoll()
                }, 450L)
            }
            ProtocolKind.OXY -> {
                // OXY asks for device info first; the poll waits for that reply, or its 2 s
                // timeout, before sending the first reading request.
                expect = Expect.INFO; expectAt = SystemClock.elapsedRealtime()
                enqueue(OxyProtocol.infoPacket())
                ensurePoll()
            }
            // PC60 sends no commands: the poll loop does nothing for it, and its data arrives only
            // as notifications.
            ProtocolKind.PC60 -> ensurePoll()
            else -> shutdown("Unsupported oximeter.", Phase.ERROR, true)
        }
    }

    /**
     * Arms the one-second loop once per link and tells the Host and the UI that streaming began;
     * emit also calls it, so a reading that arrives first starts streaming too.
     */
    private fun ensurePoll() {
        if (pollArmed) return
        pollArmed = true
        polling = true
        if (!toldStreaming) { toldStreaming = true; host.onStreaming(true) }
        state { it.copy(phase = Phase.STREAMING, status = "Receiving oxygen and heart rate",
            deviceName = targetName, deviceAddress = targetAddress,
            protocolLabel = kind.label, canSetClock = kind.setsClock) }
        io.post(poll)
    }

    /**
     * On each tick a reply older than 2000 ms is abandoned, then a request goes out only if
     * nothing is awaited; it reposts itself every 1000 ms until polling is cleared or the link is
     * gone.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!polling || gatt == null) return
            val now = SystemClock.elapsedRealtime()
            if (expect != Expect.NONE && now - expectAt > 2000L) {
                // Three timed-out OXY realtime requests switch to the legacy command; any
                // successful reading resets the count.
                if (expect == Expect.READING && kind == ProtocolKind.OXY && !useLegacy) {
                    legacyMisses++
                    if (legacyMisses >= 3) { useLegacy = true
                        Log.i(TAG, "falling back to legacy sensor command") }
                }
                expect = Expect.NONE
                // Partial frames are dropped, so the late half of a reply cannot join onto the
                // next one.
                oxyAsm.clear(); oxy2Asm.clear()
            }
            if (expect == Expect.NONE) {
                // A pending clock takes priority over a reading: the clock command goes out, and
                // readings resume once its reply clears expect or times out.
                if (clockRequested) sendClock() else sendReading()
            }
            io.postDelayed(this, 1000L)
        }
    }

    private fun sendReading() {
        when (kind) {
            ProtocolKind.OXY_II -> {
                // Masking keeps seq in one byte, so 255 wraps to 0.
                seq = (seq + 1) and 0xFF
                expect = Expect.READING; expectAt = SystemClock.elapsedRealtime()
                enqueue(OxyIIProtocol.encode(OxyIIProtocol.CMD_LIVE, byteArrayOf(), seq))
            }
            ProtocolKind.OXY -> {
                // Remembers the command used, so handleOxy picks the matching parser.
                readingLegacy = useLegacy
                expect = Expect.READING; expectAt = SystemClock.elapsedRealtime()
                enqueue(if (useLegacy) OxyProtocol.sensorsPacket() else OxyProtocol.realtimePacket())
            }
            else -> Unit
        }
    }

    private fun requestClock() {
        // Refuses PC60, an unknown protocol or no link with a notice rather than an error.
        if (kind == ProtocolKind.PC60 || kind == ProtocolKind.UNKNOWN || gatt == null) {
            return state { it.copy(message = "This oximeter does not accept a clock command. " +
                "Each saved row uses the phone's date and time.", messageIsError = false) }
        }
        clockRequested = true
        // If a reply is awaited or polling is off, clockRequested stays set and the poll sends the
        // command later.
        if (expect == Expect.NONE && polling) sendClock()
    }

    private fun sendClock() {
        // Cleared first so the poll does not send it twice; the reply is matched in handleOxy or
        // handleOxy2 while expect is CLOCK.
        clockRequested = false
        val zdt = ZonedDateTime.now()
        expect = Expect.CLOCK; expectAt = SystemClock.elapsedRealtime()
        when (kind) {
            ProtocolKind.OXY_II -> {
                seq = (seq + 1) and 0xFF
                enqueue(OxyIIProtocol.encode(OxyIIProtocol.CMD_SET_TIME, OxyIIProtocol.timePayload(zdt), seq))
            }
            ProtocolKind.OXY -> enqueue(OxyProtocol.setTimePacket(zdt))
            else -> expect = Expect.NONE
        }
    }

    /**
     * Also called after a confirmed clock set, so the device time on screen refreshes.
     */
    private fun requestInfo() {
        expect = Expect.INFO; expectAt = SystemClock.elapsedRealtime()
        when (kind) {
            ProtocolKind.OXY_II -> { seq = (seq + 1) and 0xFF
                enqueue(OxyIIProtocol.encode(OxyIIProtocol.CMD_INFO, byteArrayOf(), seq)) }
            ProtocolKind.OXY -> enqueue(OxyProtocol.infoPacket())
            else -> expect = Expect.NONE
        }
    }

    // ---- inbound ----

    private fun onBytes(value: ByteArray) {
        // Each feed may return zero, one or several complete frames; bytes for UNKNOWN are
        // dropped.
        when (kind) {
            ProtocolKind.OXY_II -> for (f in oxy2Asm.feed(value)) handleOxy2(f)
            ProtocolKind.OXY -> for (f in oxyAsm.feed(value)) handleOxy(f)
            ProtocolKind.PC60 -> for (r in pc60Asm.feed(value)) emit(r)
            else -> Unit
        }
    }

    private fun handleOxy(f: FrameAssembler.Decoded) {
        // The second header byte must be the bitwise complement of the first, for example 0x00
        // with 0xFF; any other frame is ignored.
        if (f.b1 xor 0xFF != f.b2) return
        // For OXY the first byte is a reply status, and 0 means success in the branches below.
        val cmd = f.b1
        // The payload is read according to what was last requested, since the code finds no
        // command code in an OXY reply.
        when (expect) {
            Expect.CLOCK -> {
                expect = Expect.NONE
                if (cmd == 0) {
                    host.onClockSynced(true)
                    state { it.copy(message = "Oximeter clock set to the phone's current date and time.",
                        messageIsError = false) }
                    requestInfo()
                } else state { it.copy(message = "The oximeter rejected the clock update (status $cmd).",
                    messageIsError = true) }
            }
            Expect.INFO -> {
                expect = Expect.NONE
                // The payload is text; spaces, control characters and NULs are trimmed from both
                // ends before fields are picked out by name.
                val info = String(f.payload, Charsets.UTF_8).trim { it <= ' ' || it == '\u0000' }
                val model = OxyProtocol.jsonField(info, "Model")
                val sn = OxyProtocol.jsonField(info, "SN")
                val ver = OxyProtocol.jsonField(info, "SoftwareVer")
                val cur = OxyProtocol.jsonField(info, "CurTIME")
                // Blank fields are left out: model X, an empty SN and fw 1.2 give "X · fw 1.2",
                // and no fields at all give a null detail line.
                val bits = listOfNotNull(
                    model?.takeIf { it.isNotBlank() },
                    sn?.takeIf { it.isNotBlank() }?.let { "SN $it" },
                    ver?.takeIf { it.isNotBlank() }?.let { "fw $it" }
                )
                state { it.copy(
                    detailLine = bits.joinToString(" · ").ifBlank { null },
                    deviceTime = OxyProtocol.displayTime(cur),
                    protocolLabel = kind.label
                ) }
            }
            Expect.READING -> {
                expect = Expect.NONE
                // A non-zero status on the realtime command switches straight to legacy, with the
                // misses set to 3 as if the limit had been reached; a rejected legacy request
                // changes nothing.
                if (cmd != 0) {
                    if (!readingLegacy) { useLegacy = true; legacyMisses = 3 }
                    return
                }
                legacyMisses = 0
                // readingLegacy, not useLegacy, picks the parser, so the reply is read in the
                // format that was requested.
                val r = if (readingLegacy) OxyProtocol.parseLegacy(f.payload)
                        else OxyProtocol.parseRt(f.payload)
                r?.let { emit(it) }
            }
            // A frame nobody asked for, such as a reply after its timeout, is tried as realtime
            // and then as legacy, and is kept only when valid.
            Expect.NONE -> {
                val r = OxyProtocol.parseRt(f.payload) ?: OxyProtocol.parseLegacy(f.payload)
                if (r != null && r.valid) emit(r)
            }
        }
    }

    private fun handleOxy2(f: FrameAssembler.Decoded) {
        // Same complement check as OXY, but here the first byte is the command code, so replies
        // are matched by command rather than by expect alone.
        if (f.b1.inv() and 0xFF != f.b2) return
        when (f.b1) {
            OxyIIProtocol.CMD_LIVE -> {
                // Live data is emitted even when not requested; it clears expect only if a reading
                // was awaited.
                if (expect == Expect.READING) expect = Expect.NONE
                OxyIIProtocol.parseLive(f.payload)?.let { emit(it) }
            }
            OxyIIProtocol.CMD_SET_TIME -> {
                // A set-time echo counts only while a clock reply is awaited; info is then
                // requested again to show the new device time.
                if (expect == Expect.CLOCK) {
                    expect = Expect.NONE
                    host.onClockSynced(true)
                    state { it.copy(message = "Oximeter clock set to the phone's current date and time.",
                        messageIsError = false) }
                    requestInfo()
                }
            }
            OxyIIProtocol.CMD_INFO -> {
                // Info is shown whenever it arrives; expect is cleared only if info was awaited.
                if (expect == Expect.INFO) expect = Expect.NONE
                val info = OxyIIProtocol.parseInfo(f.payload)
                // The detail line always starts with the fixed model label, then the serial and
                // firmware when present.
                state { it.copy(
                    detailLine = listOfNotNull("O2Ring-S",
                        info.serial?.let { s -> "SN $s" },
                        info.firmware?.let { s -> "fw $s" }).joinToString(" · "),
                    deviceTime = info.time,
                    protocolLabel = kind.label) }
            }
            else -> Unit
        }
    }

    /**
     * Every reading updates the live display; SpO2 and heart rate show only with the finger on,
     * and battery keeps its last value when a reading has none.
     */
    private fun emit(r: Reading) {
        // A reading that comes in before streaming was announced starts the poll and the
        // announcement.
        if (!toldStreaming) ensurePoll()
        state { cur -> cur.copy(
            phase = Phase.STREAMING,
            status = "Receiving oxygen and heart rate",
            liveSpo2 = if (r.finger == Finger.ON) r.spo2 else null,
            liveHr = if (r.finger == Finger.ON) r.heartRate else null,
            liveBattery = r.battery ?: cur.liveBattery,
            finger = r.finger,
            liveAt = System.currentTimeMillis(),
            protocolLabel = kind.label,
            canSetClock = kind.setsClock
        ) }
        // Only readings that are valid and carry both values become stored samples.
        if (r.valid && r.spo2 != null && r.heartRate != null) {
            host.onSample(Sample(
                epochMillis = System.currentTimeMillis(),
                spo2 = r.spo2, heartRate = r.heartRate, battery = r.battery
            ))
        }
    }

    // ---- outbound queue ----

    private fun enqueue(packet: ByteArray) {
        // OXY_II chunks follow the MTU minus the 3-byte ATT header, kept between 20 and 240, and
        // other protocols use 20; for example, MTU 247 gives 244, capped to 240, so a 300-byte
        // packet goes out as 240 + 60.
        val chunk = if (kind == ProtocolKind.OXY_II) (mtu - 3).coerceIn(20, 240) else 20
        var i = 0
        while (i < packet.size) {
            val end = minOf(i + chunk, packet.size)
            writes.addLast(packet.copyOfRange(i, end))
            i = end
        }
        pump()
    }

    /**
     * Sends only the head chunk, and only when no write is in flight, a link exists and a write
     * characteristic was found; otherwise chunks wait in the queue.
     */
    private fun pump() {
        if (writeBusy) return
        val frame = writes.firstOrNull() ?: return
        val g = gatt ?: return
        val c = writeChar ?: return
        // A characteristic without the acknowledged-write property is written without response.
        val noResponse = (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
        val writeType = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        writeBusy = true
        // The ticket ties this write to its completion, whether that comes from the callback or
        // from the timer below.
        activeTicket++
        val ticket = activeTicket
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, frame, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                c.writeType = writeType; c.value = frame
                g.writeCharacteristic(c)
            }
        }
        // A refused write drops the whole queue and tells the user, so the next command starts
        // from an empty queue.
        if (!ok) {
            writeBusy = false; writes.clear()
            state { it.copy(message = "The oximeter did not accept a command.", messageIsError = true) }
            return
        }
        // No write callback arrives without a response, so advance the queue on a timer
        if (noResponse) io.postDelayed({ finishWrite(ticket) }, 40L)
    }

    /**
     * Ignores a completion for an older ticket, or when no write is busy, so a late timer cannot
     * remove a chunk that belongs to a newer write.
     */
    private fun finishWrite(ticket: Int) {
        if (ticket != activeTicket || !writeBusy) return
        if (writes.isNotEmpty()) writes.removeFirst()
        writeBusy = false
        pump()
    }

    // ---- teardown ----

    private fun shutdown(reason: String, phase: Phase, error: Boolean) {
        // Bumping generation makes every pending delayed task for this link do nothing, and the
        // Host hears onStreaming(false) only if it heard true; the reason always becomes the
        // status but replaces the message only for an error or the idle end of a streaming link.
        polling = false; pollArmed = false
        io.removeCallbacks(poll)
        expect = Expect.NONE
        clockRequested = false
        closeGatt()
        generation++
        val wasStreaming = toldStreaming
        if (toldStreaming) { toldStreaming = false; host.onStreaming(false) }
        state { it.copy(phase = phase, status = reason, scanning = false, canSetClock = false,
            liveSpo2 = null, liveHr = null,
            finger = Finger.UNKNOWN, message = if (error || (wasStreaming && phase == Phase.IDLE)) reason
                else it.message, messageIsError = error) }
    }

    /**
     * Link fields are cleared before disconnecting, so callbacks posted afterwards fail the
     * current-link checks; errors from disconnect or close are swallowed.
     */
    private fun closeGatt() {
        val g = gatt
        gatt = null; writeChar = null; notifyChar = null
        writes.clear(); writeBusy = false
        // Lets the next link start discovery again.
        servicesSeen = false
        try { g?.disconnect() } catch (_: Exception) {}
        try { g?.close() } catch (_: Exception) {}
    }

    // ---- util ----

    private fun state(block: (UiState) -> UiState) = host.onState(block)

    /**
     * Compares UUIDs as text, ignoring case, because the protocol constants are held as strings.
     */
    private fun UUID.same(hex: String): Boolean =
        toString().equals(hex, ignoreCase = true)

    companion object {
        // Standard Client Characteristic Configuration descriptor, written to turn notifications
        // on.
        private const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
        // Time allowed for a connect, including its one retry, to reach service discovery or
        // streaming.
        private const val CONNECT_TIMEOUT_MS = 18_000L
        // Length of each scan before it stops on its own.
        private const val SCAN_MS = 12_000L
        private const val TAG = "OxyGram"
    }
}
