package org.fenrevan.oxygram.ble

import java.security.MessageDigest
import java.time.ZonedDateTime

import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.Reading

/**
 * Oxygram II. Frame do host: [A5, CID, ~CID, 00, seq, len_lo, len_hi, payload, crc].
 */
object OxyIIProtocol {
    const val SERVICE = "e8fb0001-a14b-98f9-831b-4e2941d01248"
    const val WRITE = "e8fb0002-a14b-98f9-831b-4e2941d01248"
    const val NOTIFY = "e8fb0003-a14b-98f9-831b-4e2941d01248"

    const val CMD_LIVE = 0x04
    const val CMD_SETUP = 0x10
    const val CMD_INFO = 0xE1
    const val CMD_SET_TIME = 0xC0
    const val CMD_AUTH = 0xFF

    /** Valor do byte 3 nos requests do host. */
    const val FLAG_REQUEST = 0x00

    const val LEAD = 0xA5

    fun encode(cmd: Int, payload: ByteArray = ByteArray(0), seq: Int = 0): ByteArray {
        val n = payload.size
        // The layout is a 7-byte header, the payload and 1 CRC byte, matching
        // FrameAssembler.HEADER. An empty payload gives 8 bytes.
        val out = ByteArray(FrameAssembler.HEADER + n + 1)
        out[0] = LEAD.toByte()
        out[1] = cmd.toByte()
        // Byte 2 is the complement of the command, for example 0xE1 gives 0x1E.
        out[2] = (cmd.inv() and 0xFF).toByte()
        out[3] = FLAG_REQUEST.toByte()
        out[4] = (seq and 0xFF).toByte()
        out[5] = (n and 0xFF).toByte()
        out[6] = ((n shr 8) and 0xFF).toByte()
        payload.copyInto(out, FrameAssembler.HEADER)
        // The CRC covers the header and the payload, which is every byte before it.
        out[out.lastIndex] = Crc.oxyII(out, 0, out.size - 1).toByte()
        return out
    }

    /**
     * CMD_AUTH:
     * key[0..8] = md5("lepucloud")[0,2,4..14], key[8..12] = prefixo do serial,
     * key[12 + i] = (epochSeconds shr i) and 0xFF, senha = key XOR md5("lepucloud").
     */
    fun authPayload(epochSeconds: Long, serialPrefix: String = "0000"): ByteArray {
        val md5 = MessageDigest.getInstance("MD5").digest("lepucloud".toByteArray(Charsets.US_ASCII))
        val buf = ByteArray(16)
        for (i in 0 until 8) buf[i] = md5[i * 2]
        // The prefix is cut or padded with '0' to exactly 4 bytes, so "AB" becomes "AB00".
        serialPrefix.take(4).padEnd(4, '0')
            .toByteArray(Charsets.US_ASCII)
            .copyInto(buf, 8)
        for (i in 0 until 4) buf[12 + i] = ((epochSeconds shr i) and 0xFF).toByte()
        val out = ByteArray(16)
        for (i in 0 until 16) out[i] = (buf[i].toInt() xor (md5[i].toInt() and 0xFF)).toByte()
        return out
    }

    /** CMD_SET_TIME: ano u16 LE, mês, dia, hora, min, seg e um byte fixo 0xCE. */
    fun timePayload(time: ZonedDateTime): ByteArray {
        val y = time.year
        // The year is low byte first, so 0x1234 is sent as 0x34, 0x12.
        return byteArrayOf(
            (y and 0xFF).toByte(), ((y shr 8) and 0xFF).toByte(),
            time.monthValue.toByte(), time.dayOfMonth.toByte(),
            time.hour.toByte(), time.minute.toByte(), time.second.toByte(),
            0xCE.toByte(),
        )
    }

    /**
     * Leitura ao vivo:
     * índice 5 = estado do sensor (0 fora do dedo), índice 6 = SpO2,
     * índice 8 = pulso, índice 13 = bateria. SpO2 50-100 e pulso 25-250
     * significam leitura real; SpO2 e pulso zerados = CALIBRATING; qualquer
     * outra combinação = OFF.
     */
    fun parseLive(payload: ByteArray): Reading? {
        // Index 13 (battery) is the last field read, so a shorter payload yields null.
        if (payload.size < 14) return null
        val state = payload[5].toInt() and 0xFF
        val spo2 = payload[6].toInt() and 0xFF
        val hr = payload[8].toInt() and 0xFF
        val battery = payload[13].toInt() and 0xFF

        val onFinger = state != 0
        val plausible = spo2 in 50..100 && hr in 25..250
        val finger = when {
            !onFinger -> Finger.OFF
            plausible -> Finger.ON
            // Zero SpO2 and pulse with the sensor on mean calibrating, not off.
            spo2 == 0 && hr == 0 -> Finger.CALIBRATING
            else -> Finger.OFF
        }
        return Reading(
            spo2.takeIf { it in 1..100 },
            hr.takeIf { it in 1..250 },
            battery.takeIf { it in 0..100 },
            finger,
            plausible && finger == Finger.ON,
        )
    }

    /**
     * Resposta de CMD_INFO. Índice 9: versão (8 bytes ASCII); 24: data e hora
     * (ano uint16 LE + 5 bytes); 37: comprimento do serial; 38: serial ASCII.
     */
    fun parseInfo(payload: ByteArray): Info {
        // 17 = 9 + 8, the end of the version field.
        val fw = payload.takeIf { it.size >= 17 }?.ascii(9, 8)
        var time: String? = null
        // 31 = 24 + 7, the end of the date and time field.
        if (payload.size >= 31) {
            val y = u16(payload, 24)
            val mo = payload[26].toInt() and 0xFF
            val d = payload[27].toInt() and 0xFF
            val h = payload[28].toInt() and 0xFF
            val mi = payload[29].toInt() and 0xFF
            val s = payload[30].toInt() and 0xFF
            // Só mostra se os campos formam uma data plausível.
            if (y in 2000..2100 && mo in 1..12 && d in 1..31 &&
                h in 0..23 && mi in 0..59 && s in 0..59
            ) {
                time = "%04d-%02d-%02d %02d:%02d:%02d".format(y, mo, d, h, mi, s)
            }
        }
        val serial = if (payload.size > 38)
            // The declared length is capped at the bytes present, so a short response gives a
            // truncated serial, not null.
            payload.ascii(38, (payload[37].toInt() and 0xFF).coerceAtMost(payload.size - 38))
        else null
        return Info(fw, serial, time)
    }

    data class Info(val firmware: String?, val serial: String?, val time: String?)

    private fun ByteArray.ascii(from: Int, len: Int): String? =
        if (len <= 0 || from + len > size) null
        else String(copyOfRange(from, from + len), Charsets.US_ASCII)
            .trim { it < ' ' || it > '~' }.ifEmpty { null }

    private fun u16(d: ByteArray, o: Int) =
        (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8)
}
