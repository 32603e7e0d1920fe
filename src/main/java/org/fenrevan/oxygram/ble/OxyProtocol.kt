package org.fenrevan.oxygram.ble

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.Reading

/**
 * Encoder and parser for the Oxy BLE protocol. Everything here is a pure function
 * of bytes in, bytes out with no Android or BLE calls, so the wire format can be unit
 * tested on the JVM.
 */
object OxyProtocol {
    const val SERVICE = "14839ac4-7d7e-415c-9a42-167340cf2339"
    const val WRITE = "8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3"
    const val NOTIFY = "0734594a-a8e7-4b1a-a6b1-cd5243059a57"

    const val CMD_RT = 0x1B          // live data opener
    const val CMD_INFO = 0x14
    const val CMD_CONFIG = 0x16
    const val CMD_SENSORS = 0x17

    const val SYNC_REQUEST = 0xAA    // host request packet
    const val SYNC_RESPONSE = 0x55   // device response packet

    /** Build an outbound AA packet: AA CMD ~CMD blkLo blkHi lenLo lenHi [payload] crc8. */
    fun encode(cmd: Int, payload: ByteArray = ByteArray(0), block: Int = 0): ByteArray {
        // Header is 7 bytes and the CRC is 1, so a command with no payload (infoPacket) is 8 bytes
        // and realtimePacket is 9.
        val out = ByteArray(FrameAssembler.HEADER + payload.size + 1)
        out[0] = SYNC_REQUEST.toByte()
        out[1] = (cmd and 0xFF).toByte()
        // Second byte is the bitwise complement of the command, e.g. CMD_INFO 0x14 is followed by
        // 0xEB.
        out[2] = ((cmd.inv()) and 0xFF).toByte()
        // Block number and payload length are both written little-endian, low byte first.
        out[3] = (block and 0xFF).toByte()
        out[4] = ((block shr 8) and 0xFF).toByte()
        out[5] = (payload.size and 0xFF).toByte()
        out[6] = ((payload.size shr 8) and 0xFF).toByte()
        payload.copyInto(out, FrameAssembler.HEADER)
        // The CRC covers every byte before it, header included, so any header change must happen
        // before this line.
        out[out.size - 1] = Crc.oxy(out, 0, out.size - 1).toByte()
        return out
    }

    /** Build an inbound 55 packet of the same layout. */
    fun response(status: Int, payload: ByteArray = ByteArray(0), block: Int = 0): ByteArray {
        // Same layout as encode, except the first byte is 0x55 and a status byte replaces the
        // command.
        val out = ByteArray(FrameAssembler.HEADER + payload.size + 1)
        out[0] = SYNC_RESPONSE.toByte()
        out[1] = (status and 0xFF).toByte()
        out[2] = ((status.inv()) and 0xFF).toByte()
        out[3] = (block and 0xFF).toByte()
        out[4] = ((block shr 8) and 0xFF).toByte()
        out[5] = (payload.size and 0xFF).toByte()
        out[6] = ((payload.size shr 8) and 0xFF).toByte()
        payload.copyInto(out, FrameAssembler.HEADER)
        out[out.size - 1] = Crc.oxy(out, 0, out.size - 1).toByte()
        return out
    }

    fun infoPacket(): ByteArray = encode(CMD_INFO)
    /**
     * The realtime request carries a single 0x00 payload byte.
     */
    fun realtimePacket(): ByteArray = encode(CMD_RT, byteArrayOf(0x00))
    fun sensorsPacket(): ByteArray = encode(CMD_SENSORS)

    // Time format used when writing the device clock.
    private val timeFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss", Locale.US)

    /** CONFIG command (0x16) carrying the JSON time string. Default is now. */
    fun setTimePacket(time: ZonedDateTime = ZonedDateTime.now()): ByteArray {
        // A comma joins date and time, the same shape displayTime turns back into a space.
        val json = """{"SetTIME":"${time.format(timeFormat)}"}"""
        // Locale.US in the formatter keeps the digits ASCII, so encoding as US_ASCII loses
        // nothing.
        return encode(CMD_CONFIG, json.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Parse an RT data-packet payload:
     *   body[0]     SpO2 percent
     *   body[1..2]  pulse rate, little-endian
     *   body[3]     battery percent
     *   body[6]     lead on: 1 while a finger is in the sensor, else 0
     *
     * `lead on` drives [Reading.finger] directly.
     */
    fun parseRt(payload: ByteArray): Reading? {
        // Byte 6 is the highest index read, so anything shorter than 7 bytes yields null.
        if (payload.size < 7) return null
        val spo2 = u8(payload[0])
        // Pulse is little-endian, e.g. bytes 0x48 0x00 give 72.
        val hr = u8(payload[1]) or (u8(payload[2]) shl 8)
        val battery = u8(payload[3])
        val onFinger = u8(payload[6]) == 1
        return reading(spo2, hr, battery, worn = onFinger, wornKnown = true)
    }

    /**
     * Parse a legacy live packet payload: [0]=SpO2, [1]=HR, [7]=battery when present,
     * [11]=wear flag when present (0 means not worn).
     */
    fun parseLegacy(payload: ByteArray): Reading? {
        // SpO2 and HR need only 2 bytes; battery needs at least 8 and the wear flag at least 12.
        if (payload.size < 2) return null
        val spo2 = u8(payload[0])
        val hr = u8(payload[1])
        val battery = if (payload.size > 7) u8(payload[7]) else null
        // The wear byte exists only on longer packets. When unknown we leave
        // worn=true and rely on the plausibility check in reading().
        val wornKnown = payload.size > 11
        val onFinger = if (wornKnown) u8(payload[11]) != 0 else true
        return reading(spo2, hr, battery, worn = onFinger, wornKnown = wornKnown)
    }

    /** Extract a string field from the small JSON blobs the device returns, null if absent. */
    fun jsonField(json: String, key: String): String? {
        val needle = "\"$key\""
        // Only the first occurrence of the quoted key is used.
        val k = json.indexOf(needle)
        if (k < 0) return null
        var p = k + needle.length
        while (p < json.length && json[p].isWhitespace()) p++
        if (p >= json.length || json[p] != ':') return null
        p++
        while (p < json.length && json[p].isWhitespace()) p++
        if (p >= json.length) return null
        if (json[p] == '"') {
            val end = json.indexOf('"', p + 1)
            if (end < 0) return null
            return json.substring(p + 1, end)
        }
        // Unquoted values such as numbers run to the next ',' or '}' and are trimmed, e.g. {"A": 5
        // } gives "5".
        val start = p
        while (p < json.length && json[p] != ',' && json[p] != '}') p++
        return json.substring(start, p).trim()
    }

    /** Normalise a time value ("yyyy-MM-dd,HH:mm:ss") to space separated for display. */
    fun displayTime(raw: String?): String? {
        // Null and blank inputs both yield null.
        if (raw == null || raw.isBlank()) return null
        return raw.replace(',', ' ').trim()
    }

    /** Current wall-clock time, used to refresh the device clock. */
    fun zoneNow(zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime = ZonedDateTime.now(zone)

    private fun reading(spo2: Int, hr: Int, battery: Int?, worn: Boolean, wornKnown: Boolean): Reading {
        // Plausibility ranges decide ON; they are narrower than the ranges used to keep values
        // below.
        val spo2ok = spo2 in 50..100
        val hrok = hr in 25..250
        // Order matters: a known lead-off wins over any values, and CALIBRATING is checked before
        // plausibility.
        val finger = when {
            // Lead off is decisive: no finger in the probe, regardless of stale values.
            wornKnown && !worn -> Finger.OFF
            // Finger placed but nothing to report yet.
            worn && spo2 == 0 && hr == 0 -> Finger.CALIBRATING
            spo2ok && hrok -> Finger.ON
            else -> Finger.OFF
        }
        // Values of 0 or out of range become null, but a value can be kept while valid is false.
        return Reading(
            spo2 = spo2.takeIf { it in 1..100 },
            heartRate = hr.takeIf { it in 1..300 },
            battery = battery?.takeIf { it in 0..100 },
            finger = finger,
            valid = finger == Finger.ON && spo2ok && hrok,
        )
    }

    /**
     * Byte is signed in Kotlin; masking turns 0xFF into 255 instead of -1.
     */
    private fun u8(b: Byte): Int = b.toInt() and 0xFF
}
