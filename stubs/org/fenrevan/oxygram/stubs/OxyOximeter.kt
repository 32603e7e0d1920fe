// Stand-in: an Oxy-protocol ring oximeter (the O2Ring family) for Robolectric. It joins the app's
// 0xAA requests, checks their CRC and answers info, realtime, the legacy sensors command and the
// SetTIME config with 0x55 frames built from its state.
package org.fenrevan.oxygram.stubs

import org.fenrevan.oxygram.ble.Crc
import org.fenrevan.oxygram.ble.FrameAssembler
import org.fenrevan.oxygram.ble.OxyProtocol
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class OxyOximeter(
    address: String = "C0:11:22:33:44:01",
    name: String = "O2Ring 2201",
    rssi: Int = -52,
) : StandInOximeter(address, name, OxyProtocol.SERVICE, OxyProtocol.WRITE, OxyProtocol.NOTIFY, rssi) {
    var model = "O2Ring"
    var serial = "2201A0042"
    var firmware = "2.4.1"

    /** Older firmware knows only the legacy sensors command and refuses realtime with a status. */
    var knowsRealtime = true

    private val requests = FrameAssembler(OxyProtocol.SYNC_REQUEST) { b, s, l -> Crc.oxy(b, s, l) }
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss")

    override fun onChunk(chunk: ByteArray) {
        for (f in requests.feed(chunk)) {
            if (f.b1 xor 0xFF != f.b2) continue
            answer(byteArrayOf(f.b1.toByte()) + f.payload)
        }
    }

    private fun answer(bytes: ByteArray) {
        val payload = bytes.copyOfRange(1, bytes.size)
        when (bytes[0].toInt() and 0xFF) {
            OxyProtocol.CMD_INFO -> send(OxyProtocol.response(0, info().toByteArray(Charsets.US_ASCII)))
            OxyProtocol.CMD_RT ->
                if (knowsRealtime) send(OxyProtocol.response(0, realtime())) else send(OxyProtocol.response(1))
            OxyProtocol.CMD_SENSORS -> send(OxyProtocol.response(0, sensors()))
            OxyProtocol.CMD_CONFIG -> {
                val set = OxyProtocol.jsonField(String(payload, Charsets.US_ASCII), "SetTIME")
                if (set == null) {
                    send(OxyProtocol.response(1))
                } else {
                    clock = LocalDateTime.parse(set, time)
                    send(OxyProtocol.response(0))
                }
            }
            else -> send(OxyProtocol.response(1))
        }
    }

    private fun info() =
        """{"Model":"$model","SoftwareVer":"$firmware","SN":"$serial","CurTIME":"${clock.format(time)}"}"""

    // SpO2, pulse (LE), battery, two reserved bytes, lead on, then motion and perfusion.
    private fun realtime(): ByteArray {
        val s = if (fingerOn) spo2 else 0
        val p = if (fingerOn) pulse else 0
        return byteArrayOf(s.toByte(), (p and 0xFF).toByte(), (p shr 8).toByte(), battery.toByte(), 0, 0,
            (if (fingerOn) 1 else 0).toByte(), 0, 12)
    }

    // SpO2, pulse, then battery at 7 and the wear flag at 11.
    private fun sensors(): ByteArray {
        val out = ByteArray(13)
        out[0] = (if (fingerOn) spo2 else 0).toByte()
        out[1] = (if (fingerOn) pulse else 0).toByte()
        out[7] = battery.toByte()
        out[11] = (if (fingerOn) 1 else 0).toByte()
        return out
    }
}
