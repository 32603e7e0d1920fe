// Stand-in: a Bluetooth LE pulse oximeter in range of Robolectric's Bluetooth shadows. It
// advertises, takes the app's GATT connection, offers its service and answers the app's writes with
// notifications built from its own state. Not the app's code; the three subclasses are one per protocol.
package org.fenrevan.oxygram.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadow.api.Shadow
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.LocalDateTime
import java.util.UUID

abstract class StandInOximeter(
    val address: String,
    val name: String,
    service: String,
    write: String,
    notify: String,
    private val rssi: Int,
) {
    // What the probe measures; the wearer changes it.
    var spo2 = 97
    var pulse = 64
    var battery = 80
    var fingerOn = true

    // The device clock runs at the phone's pace from its own offset.
    private var clockOffset: Duration = Duration.ofMinutes(-137)
    var clock: LocalDateTime
        get() = LocalDateTime.now().plus(clockOffset)
        set(value) { clockOffset = Duration.between(LocalDateTime.now(), value) }

    private val serviceUuid = UUID.fromString(service)
    protected val notifyChar = BluetoothGattCharacteristic(
        UUID.fromString(notify), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeChar = BluetoothGattCharacteristic(
        UUID.fromString(write),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var subscribed = false
    val connected: Boolean get() = gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).isConnected } == true

    /** Puts this device's advertisement where the next scan finds it, and waits for a connection. */
    fun bringInRange(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { accept(it) }
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0L))
    }

    /** Takes each chunk the app writes; the subclass joins them into requests and answers. */
    protected abstract fun onChunk(chunk: ByteArray)

    protected open fun onConnected() {}

    /** Sends [bytes] to the app as notifications of at most 20 bytes, as the default MTU carries. */
    protected fun send(bytes: ByteArray, chunk: Int = 20) {
        val g = gatt ?: return
        if (!connected || !subscribed) return
        var i = 0
        while (i < bytes.size) {
            val end = minOf(i + chunk, bytes.size)
            app?.onCharacteristicChanged(g, notifyChar, bytes.copyOfRange(i, end))
            i = end
        }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        shadow.addDiscoverableService(
            BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(writeChar)
                addCharacteristic(notifyChar)
            },
        )
        shadow.allowCharacteristicNotification(notifyChar)
        val appCallback = shadow.gattCallback
        gatt = g
        app = appCallback
        subscribed = false
        // 4.18.1 has no write listener, so the app's callback is wrapped to see each written chunk.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                appCallback.onConnectionStateChange(g, status, newState)
                if (newState == BluetoothProfile.STATE_CONNECTED) onConnected()
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = appCallback.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                subscribed = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                appCallback.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                appCallback.onCharacteristicWrite(g, c, status)
                if (c.uuid == writeChar.uuid) c.value?.let { onChunk(it.copyOf()) }
            }
        })
        shadow.notifyConnection(address)
    }

    // Flags, the complete local name and the complete list of 128-bit service UUIDs.
    private fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        val n = name.toByteArray(Charsets.US_ASCII)
        out.write(n.size + 1)
        out.write(0x09)
        out.write(n)
        out.write(17)
        out.write(0x07)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        uuid.putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits)
        out.write(uuid.array())
        return out.toByteArray()
    }

    companion object {
        const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
