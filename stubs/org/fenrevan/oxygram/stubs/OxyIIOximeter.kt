// Stand-in: an Oxy II ring oximeter (O2Ring-S) for Robolectric. It checks the auth key, then answers
// setup, live, info and set-time with 0xA5 frames that echo the command, its complement and the
// sequence, built from its state.
package org.fenrevan.oxygram.stubs

import org.fenrevan.oxygram.ble.Crc
import org.fenrevan.oxygram.ble.FrameAssembler
import org.fenrevan.oxygram.ble.OxyIIProtocol
import java.security.MessageDigest
import java.time.LocalDateTime

class OxyIIOximeter(
    address: String = "C0:11:22:33:44:02",
    name: String = "O2Ring-S 5120",
    rssi: Int = -60,
) : StandInOximeter(address, name, OxyIIProtocol.SERVICE, OxyIIProtocol.WRITE, OxyIIProtocol.NOTIFY, rssi) {
    var serial = "S5120B7781"
    var firmware = "1.3.0"

    private var authorised = false
    private val requests = FrameAssembler(OxyIIProtocol.LEAD) { b, s, l -> Crc.oxyII(b, s, l) }

    override fun onConnected() {
        authorised = false
    }

    override fun onChunk(chunk: ByteArray) {
        for (f in requests.feed(chunk)) {
            if (f.b1.inv() and 0xFF != f.b2) continue
            answer(byteArrayOf(f.b1.toByte(), f.b4.toByte()) + f.payload)
        }
    }

    private fun answer(bytes: ByteArray) {
        val cmd = bytes[0].toInt() and 0xFF
        val seq = bytes[1].toInt() and 0xFF
        val payload = bytes.copyOfRange(2, bytes.size)
        if (cmd == OxyIIProtocol.CMD_AUTH) {
            authorised = validKey(payload)
            if (authorised) reply(cmd, seq, ByteArray(0))
            return
        }
        // Nothing is answered before a valid auth.
        if (!authorised) return
        when (cmd) {
            OxyIIProtocol.CMD_SETUP -> reply(cmd, seq, ByteArray(0))
            OxyIIProtocol.CMD_LIVE -> reply(cmd, seq, live())
            OxyIIProtocol.CMD_INFO -> reply(cmd, seq, info())
            OxyIIProtocol.CMD_SET_TIME -> if (payload.size >= 7) {
                val year = (payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8)
                clock = LocalDateTime.of(year, payload[2].toInt(), payload[3].toInt(), payload[4].toInt(),
                    payload[5].toInt(), payload[6].toInt())
                reply(cmd, seq, ByteArray(0))
            }
        }
    }

    // The key's first 8 bytes are the even bytes of md5("lepucloud"), sent XORed with that digest.
    private fun validKey(payload: ByteArray): Boolean {
        if (payload.size != 16) return false
        val md5 = MessageDigest.getInstance("MD5").digest("lepucloud".toByteArray(Charsets.US_ASCII))
        return (0 until 8).all { (payload[it].toInt() xor md5[it].toInt()).toByte() == md5[it * 2] }
    }

    // Replies share the request's frame layout, echoing command, complement and sequence.
    private fun reply(cmd: Int, seq: Int, payload: ByteArray) = send(OxyIIProtocol.encode(cmd, payload, seq))

    // Sensor state at 5, SpO2 at 6, pulse at 8, battery at 13.
    private fun live(): ByteArray {
        val out = ByteArray(20)
        out[5] = (if (fingerOn) 1 else 0).toByte()
        out[6] = (if (fingerOn) spo2 else 0).toByte()
        out[8] = (if (fingerOn) pulse else 0).toByte()
        out[13] = battery.toByte()
        return out
    }

    // Firmware at 9 (8 bytes), date and time at 24, serial length at 37 and the serial at 38.
    private fun info(): ByteArray {
        val sn = serial.toByteArray(Charsets.US_ASCII)
        val out = ByteArray(38 + sn.size)
        firmware.toByteArray(Charsets.US_ASCII).copyInto(out, 9, 0, minOf(8, firmware.length))
        val c = clock
        out[24] = (c.year and 0xFF).toByte()
        out[25] = (c.year shr 8).toByte()
        out[26] = c.monthValue.toByte()
        out[27] = c.dayOfMonth.toByte()
        out[28] = c.hour.toByte()
        out[29] = c.minute.toByte()
        out[30] = c.second.toByte()
        out[37] = sn.size.toByte()
        sn.copyInto(out, 38)
        return out
    }
}
