package org.fenrevan.oxygram.ble

import java.io.ByteArrayOutputStream

import org.fenrevan.oxygram.model.Reading

/**
 * Splits the Nordic UART notification stream into complete PC-60 packets and decodes
 * each. Notifications arrive as arbitrary chunks, so bytes are buffered until a
 * whole `AA 55` packet is present. The packet is `length + 4` bytes long, where byte 3 of
 * the header is the length of the rest of the packet.
 */
class Pc60Assembler {
    /**
     * Holds bytes not yet consumed across feed calls; feed and clear share it under one lock.
     */
    private val buf = ByteArrayOutputStream()
    private val lock = Any()

    /** Feed one notification chunk, returning any readings completed by it. */
    fun feed(chunk: ByteArray): List<Reading> = synchronized(lock) {
        buf.write(chunk)
        val data = buf.toByteArray()
        val out = mutableListOf<Reading>()
        var i = 0
        // At least 4 bytes are needed to read the length at index 3.
        while (i + 4 <= data.size) {
            val magic = (data[i].toInt() and 0xFF) == 0xAA && (data[i + 1].toInt() and 0xFF) == 0x55
            if (!magic) { i++; continue }
            val length = data[i + 3].toInt() and 0xFF
            // A length above 40 is treated as a false sync and scanning moves on by one byte.
            if (length > 40) { i++; continue } // implausible length, keep scanning
            // E.g. length byte 0x08 means a 12-byte packet.
            val total = length + 4
            if (i + total > data.size) break // wait for the rest of the packet
            val packet = data.copyOfRange(i, i + total)
            // Packets that are not numeric frames are still consumed, not retried.
            Pc60Protocol.parseNumeric(packet)?.let { out.add(it) }
            i += total
        }
        // Drop consumed bytes, keep whatever partial packet remains.
        buf.reset()
        if (i < data.size) buf.write(data, i, data.size - i)
        // Past 4096 bytes everything is dropped, including any partial packet.
        if (buf.size() > 4096) buf.reset() // safety valve against a runaway stream
        out
    }

    fun clear() = synchronized(lock) { buf.reset() }
}
