// Stand-in: a PC-60 fingertip oximeter on Nordic UART for Robolectric. Once subscribed it pushes an
// AA 55 numeric packet built from its state every second on the main looper, split across two
// notifications as a real link may split it.
package org.fenrevan.oxygram.stubs

import android.os.Handler
import android.os.Looper
import org.fenrevan.oxygram.ble.Pc60Protocol

class Pc60Oximeter(
    address: String = "C0:11:22:33:44:03",
    name: String = "PC-60F_SN0417",
    rssi: Int = -71,
) : StandInOximeter(address, name, Pc60Protocol.SERVICE, Pc60Protocol.WRITE, Pc60Protocol.NOTIFY, rssi) {
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (!connected) return
            val packet = numeric()
            send(packet.copyOfRange(0, 5))
            send(packet.copyOfRange(5, packet.size))
            main.postDelayed(this, 1000L)
        }
    }

    override fun onConnected() {
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1000L)
    }

    // The app sends this device nothing it must answer.
    override fun onChunk(chunk: ByteArray) {}

    // AA 55, token, length of the rest, type 01, SpO2, pulse (LE), perfusion index, status, checksum.
    private fun numeric(): ByteArray {
        val s = if (fingerOn) spo2 else 0
        val p = if (fingerOn) pulse else 0
        val out = byteArrayOf(0xAA.toByte(), 0x55, 0x0F, 0x08, 0x01, s.toByte(), (p and 0xFF).toByte(),
            (p shr 8).toByte(), 42, 0, 0, 0)
        out[out.lastIndex] = out.dropLast(1).sumOf { it.toInt() and 0xFF }.toByte()
        return out
    }
}
