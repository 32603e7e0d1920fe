/*
 * Pins the exact bytes of built requests and responses. It then feeds the assemblers noise, split
 * chunks, and corrupted or falsely started frames, and checks which frames come out whole.
 */
package org.fenrevan.oxygram.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Frame building and reassembly: sync, length, CRC-8 (poly 0x07), noise and split chunks.
class FramesTest {
    /**
     * Takes ints so bytes above 127 can be written as they are; toByte wraps them.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun oxyAssembler() = FrameAssembler(0x55) { b, s, l -> Crc.oxy(b, s, l) }

    @Test
    fun requestsCarryTheirCrc() {
        // Exact bytes are pinned, so any change to the layout or checksum fails here.
        assertArrayEquals(bytes(0xAA, 0x14, 0xEB, 0, 0, 0, 0, 0xC6), OxyProtocol.infoPacket())
        assertArrayEquals(bytes(0xAA, 0x1B, 0xE4, 0, 0, 1, 0, 0, 0x5E), OxyProtocol.realtimePacket())
        assertArrayEquals(bytes(0xA5, 0xE1, 0x1E, 0, 3, 0, 0, 0xD4), OxyIIProtocol.encode(0xE1, seq = 3))
        assertArrayEquals(bytes(0x55, 0, 0xFF, 0, 0, 2, 0, 0x61, 0x62, 0xA4), OxyProtocol.response(0, bytes(0x61, 0x62)))
    }

    @Test
    fun assemblerJoinsSplitChunksAndSkipsNoise() {
        val frame = OxyProtocol.response(0, "{\"SN\":\"12\"}".toByteArray())
        val asm = oxyAssembler()
        // Two noise bytes and a partial frame yield nothing; the assembler holds the partial bytes
        // across feeds.
        assertTrue(asm.feed(bytes(0x00, 0x13) + frame.copyOfRange(0, 4)).isEmpty())
        assertTrue(asm.feed(frame.copyOfRange(4, 9)).isEmpty())
        val out = asm.feed(frame.copyOfRange(9, frame.size) + OxyProtocol.response(1))
        // One feed can yield several frames, and each keeps its own b1 and b2.
        assertEquals(listOf(0 to 0xFF, 1 to 0xFE), out.map { it.b1 to it.b2 })
        assertEquals("{\"SN\":\"12\"}", String(out[0].payload))
    }

    @Test
    fun assemblerSkipsBadCrcAndFalseSyncButKeepsTheNextFrame() {
        // The last byte is altered so that the frame's check fails.
        val bad = OxyProtocol.response(0, bytes(1, 2, 3)).also { it[it.lastIndex] = (it.last() + 1).toByte() }
        // Begins with the start byte the assembler waits for but is not a valid frame; the good
        // frame after it must still be found.
        val falseStart = bytes(0x55, 0, 0, 0, 0, 0xFF, 0xFF)
        val good = OxyProtocol.response(0, bytes(9))
        val out = oxyAssembler().feed(bad + falseStart + good)
        assertEquals(1, out.size)
        assertArrayEquals(bytes(9), out[0].payload)
    }

    @Test
    fun assemblerClearDropsAPartialFrame() {
        val asm = oxyAssembler()
        val frame = OxyProtocol.response(0, bytes(7))
        asm.feed(frame.copyOfRange(0, 5))
        // clear drops the held partial bytes, so the tail alone is noise, and a whole frame fed
        // afterwards still decodes.
        asm.clear()
        assertTrue(asm.feed(frame.copyOfRange(5, frame.size)).isEmpty())
        assertEquals(1, asm.feed(frame).size)
    }

    @Test
    fun pc60AssemblerJoinsPacketsAndPassesOverOthers() {
        val numeric = bytes(0xAA, 0x55, 0x0F, 0x08, 0x01, 96, 71, 0, 40, 0, 0, 0)
        val other = bytes(0xAA, 0x55, 0x0F, 0x03, 0x02, 1, 2)
        val asm = Pc60Assembler()
        assertTrue(asm.feed(bytes(0x12, 0xAA) + numeric.copyOfRange(0, 3)).isEmpty())
        // Other packet kinds and a short fragment are passed over; only the two numeric packets
        // yield readings.
        val out = asm.feed(numeric.copyOfRange(3, numeric.size) + other + bytes(0xAA, 0x55, 0, 200) + numeric)
        assertEquals(listOf(96 to 71, 96 to 71), out.map { it.spo2 to it.heartRate })
    }
}
