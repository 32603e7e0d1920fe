/*
 * Rebuilds frames from BLE fragments: feed appends each chunk to a buffer, scans it for the sync
 * byte, reads the payload length from the header, and accepts a frame only if the supplied CRC
 * over all bytes but the last equals that last byte. Leftover bytes wait for the next feed; feed
 * and clear share one lock.
 */
package org.fenrevan.oxygram.ble

import java.io.ByteArrayOutputStream

/**
 * Remonta frames a partir de fragmentos BLE: acumula os bytes recebidos e
 * varre por [sync, ..., crc], validando cada frame com o CRC informado.
 */
class FrameAssembler(
    private val sync: Int,
    private val crc: (ByteArray, Int, Int) -> Int,
) {
    data class Decoded(val b1: Int, val b2: Int, val b3: Int, val b4: Int, val payload: ByteArray)

    private val buf = ByteArrayOutputStream()
    private val lock = Any()

    fun feed(chunk: ByteArray): List<Decoded> = synchronized(lock) {
        buf.write(chunk)
        val data = buf.toByteArray()
        val out = mutableListOf<Decoded>()
        var pos = 0

        while (pos < data.size) {
            if (data[pos].toInt().and(0xFF) != sync) { pos++; continue }
            if (data.size - pos < HEADER) break

            // Tamanho do payload: uint16 LE nos bytes [5..6] do header.
            val length = u16(data, pos + 5)
            if (length > MAX_PAYLOAD) { pos++; continue }
            // A frame is the header, the payload and one CRC byte, so a length of 10 gives 7 + 10
            // + 1 = 18 bytes.
            val frameLen = HEADER + length + 1
            if (data.size - pos < frameLen) break

            val frame = data.copyOfRange(pos, pos + frameLen)
            val expected = frame[frame.lastIndex].toInt().and(0xFF)
            // On a bad length or CRC the scan moves ahead only one byte, so a real frame that
            // starts inside the rejected bytes can still be found.
            if (crc(frame, 0, frame.size - 1) != expected) { pos++; continue }

            out += Decoded(
                b1 = frame[1].toInt().and(0xFF),
                b2 = frame[2].toInt().and(0xFF),
                b3 = frame[3].toInt().and(0xFF),
                b4 = frame[4].toInt().and(0xFF),
                payload = frame.copyOfRange(HEADER, frame.size - 1),
            )
            pos += frameLen
        }

        buf.reset()
        if (pos < data.size) buf.write(data, pos, data.size - pos)
        /**
         * If more than 16 KiB remains, the whole remainder is dropped.
         */
        if (buf.size() > 16 * 1024) buf.reset()
        out
    }

    fun clear() = synchronized(lock) { buf.reset() }

    companion object {
        const val HEADER = 7
        const val MAX_PAYLOAD = 4096
        fun u16(data: ByteArray, offset: Int): Int =
            (data[offset].toInt().and(0xFF)) or (data[offset + 1].toInt().and(0xFF) shl 8)
    }
}
