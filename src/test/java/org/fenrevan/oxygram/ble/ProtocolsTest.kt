/*
 * Pins the byte layouts and edge cases of the three oximeter protocol parsers and request
 * builders, and how scan results are classified and named, using hand-built frames. Each test
 * feeds a well-formed input, then variants with one byte changed or one byte missing. A shifted
 * field offset or a changed length check therefore fails an assertion here.
 */
package org.fenrevan.oxygram.ble

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.ProtocolKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The three protocols' parsers and builders, and scan-result naming.
class ProtocolsTest {
    /**
     * Builds a ByteArray from Int literals so unsigned values such as 0xEA can be written; toByte
     * keeps only the low eight bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun oxyRealtimeFingerStates() {
        // The realtime pulse is little-endian over indexes 1 and 2, so 0x48, 0 gives 72. Index 3
        // is battery and index 6 the lead-on flag, as the assertions read them.
        val on = OxyProtocol.parseRt(bytes(97, 0x48, 0, 80, 0, 0, 1))!!
        assertEquals(listOf(97, 72, 80), listOf(on.spo2, on.heartRate, on.battery))
        assertTrue(on.valid && on.finger == Finger.ON)
        // Lead off wins over stale values.
        assertEquals(Finger.OFF, OxyProtocol.parseRt(bytes(97, 72, 0, 80, 0, 0, 0))!!.finger)
        // Zero SpO2 with the lead on reads as calibrating rather than off.
        assertEquals(Finger.CALIBRATING, OxyProtocol.parseRt(bytes(0, 0, 0, 80, 0, 0, 1))!!.finger)
        // Implausible values keep what is in range but are not valid.
        val odd = OxyProtocol.parseRt(bytes(40, 0x2C, 1, 80, 0, 0, 1))!!
        // Bytes 0x2C with high byte 1 decode to 0x012C = 300. With SpO2 40 and pulse 300 both
        // values are kept, but the reading is invalid and the finger state is off.
        assertEquals(Finger.OFF, odd.finger)
        assertFalse(odd.valid)
        assertEquals(40, odd.spo2)
        assertEquals(300, odd.heartRate)
        // A realtime frame one byte short of seven gives null, not a partial reading.
        assertNull(OxyProtocol.parseRt(bytes(97, 72, 0, 80, 0, 0)))
    }

    @Test
    fun oxyLegacyWearFlagIsOptional() {
        // Two bytes are enough for a legacy reading; battery stays null because the frame ends
        // before it.
        val short = OxyProtocol.parseLegacy(bytes(95, 61))!!
        assertTrue(short.valid)
        assertNull(short.battery)
        // In the twelve-byte legacy frame, index 7 is battery (55) and index 11, here zero, reads
        // as finger off.
        val offFinger = OxyProtocol.parseLegacy(bytes(95, 61, 0, 0, 0, 0, 0, 55, 0, 0, 0, 0))!!
        assertEquals(Finger.OFF, offFinger.finger)
        assertEquals(55, offFinger.battery)
        // A single byte is too short for a legacy reading.
        assertNull(OxyProtocol.parseLegacy(bytes(95)))
    }

    @Test
    fun oxyJsonAndTime() {
        // Spaces around colons and commas must not stop a field being found, and a number comes
        // back as its text.
        val json = """{"Model" : "O2", "Count": 5 , "SN":"x"}"""
        assertEquals("O2", OxyProtocol.jsonField(json, "Model"))
        assertEquals("5", OxyProtocol.jsonField(json, "Count"))
        assertNull(OxyProtocol.jsonField(json, "CurTIME"))
        // The device's comma-joined date and time is shown with a space; blank input gives null.
        assertEquals("2026-12-16 09:05:00", OxyProtocol.displayTime("2026-12-16,09:05:00"))
        assertNull(OxyProtocol.displayTime(" "))
        val packet = OxyProtocol.setTimePacket(ZonedDateTime.of(2026, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC))
        // The body is read from offset 7 with length size minus 8, so the JSON sits between a
        // 7-byte header and a 1-byte trailer.
        assertEquals("""{"SetTIME":"2026-01-02,03:04:05"}""", String(packet, 7, packet.size - 8))
    }

    @Test
    fun oxyIILiveAndInfo() {
        // Index 5 is the sensor state, 6 SpO2, 8 pulse and 13 battery. Fourteen bytes is enough,
        // and 13 bytes gives null.
        val live = ByteArray(14).apply { this[5] = 1; this[6] = 96; this[8] = 70; this[13] = 55 }
        assertTrue(OxyIIProtocol.parseLive(live)!!.valid)
        assertEquals(Finger.OFF, OxyIIProtocol.parseLive(live.copyOf().apply { this[5] = 0 })!!.finger)
        // Zero SpO2 and pulse with the sensor state on read as calibrating.
        assertEquals(Finger.CALIBRATING, OxyIIProtocol.parseLive(live.copyOf().apply { this[6] = 0; this[8] = 0 })!!.finger)
        assertNull(OxyIIProtocol.parseLive(live.copyOf(13)))

        val info = ByteArray(44)
        "1.2.3".toByteArray().copyInto(info, 9)
        // The year is little-endian at 24 (0xEA, 0x07 is 0x07EA = 2026), followed by month, day,
        // hour, minute and second. The serial length is at 37 and the serial text starts at 38.
        bytes(0xEA, 0x07, 12, 16, 9, 5, 0).copyInto(info, 24)
        info[37] = 10
        "SN1234".toByteArray().copyInto(info, 38)
        assertEquals(OxyIIProtocol.Info("1.2.3", "SN1234", "2026-12-16 09:05:00"), OxyIIProtocol.parseInfo(info))
        // Month 13 is not a valid date, so only the time field becomes null.
        info[26] = 13
        assertNull(OxyIIProtocol.parseInfo(info).time)
        // A block too short for any field gives all nulls rather than throwing.
        assertEquals(OxyIIProtocol.Info(null, null, null), OxyIIProtocol.parseInfo(ByteArray(10)))
    }

    @Test
    fun oxyIIRequestLayout() {
        val time = OxyIIProtocol.timePayload(ZonedDateTime.of(2026, 12, 16, 9, 5, 7, 0, ZoneOffset.UTC))
        // The year is written little-endian as 0xEA, 0x07, then month, day, hour, minute and
        // second, with one more byte pinned here as 0xCE.
        assertArrayEquals(bytes(0xEA, 0x07, 12, 16, 9, 5, 7, 0xCE), time)
    }

    @Test
    fun pc60NumericPackets() {
        // For this type 01 packet with SpO2 98 and pulse byte 251, the expected result is finger
        // off and no heart rate; this packet carries no battery.
        val r = Pc60Protocol.parseNumeric(bytes(0xAA, 0x55, 0x0F, 0x08, 0x01, 98, 251, 0))!!
        assertEquals(Finger.OFF, r.finger)
        assertNull(r.heartRate)
        assertNull(r.battery)
        assertEquals(Finger.CALIBRATING, Pc60Protocol.parseNumeric(bytes(0xAA, 0x55, 0x0F, 0x08, 0x01, 0, 0))!!.finger)
        // A type byte other than 01 gives null, as does a packet cut off before the pulse byte.
        assertNull(Pc60Protocol.parseNumeric(bytes(0xAA, 0x55, 0x0F, 0x08, 0x02, 98, 60)))
        assertNull(Pc60Protocol.parseNumeric(bytes(0xAA, 0x55, 0x0F, 0x08, 0x01, 98)))
    }

    @Test
    fun deviceNames() {
        // An advertised service decides before the name.
        assertEquals(ProtocolKind.OXY_II, DeviceNames.classify("O2Ring 1", listOf(OxyIIProtocol.SERVICE.uppercase(), OxyProtocol.SERVICE)))
        assertEquals(ProtocolKind.PC60, DeviceNames.classify(null, listOf(Pc60Protocol.SERVICE)))
        // Without services the name decides: an O2Ring-S prefix means Oxy II, and a plain O2Ring
        // means Oxy even with a leading space.
        assertEquals(ProtocolKind.OXY_II, DeviceNames.classify("O2Ring-S 5120", emptyList()))
        assertEquals(ProtocolKind.OXY, DeviceNames.classify(" O2Ring 2201", emptyList()))
        assertEquals(ProtocolKind.PC60, DeviceNames.classify("PC60FW_1", emptyList()))
        assertEquals(ProtocolKind.UNKNOWN, DeviceNames.classify("Speaker", emptyList()))
        assertEquals(ProtocolKind.UNKNOWN, DeviceNames.classify(null, emptyList()))
        // The display name is the trimmed advertised name, or the second argument when that name
        // is blank.
        assertEquals("O2Ring", DeviceNames.displayName(" O2Ring ", "AA"))
        assertEquals("AA", DeviceNames.displayName("  ", "AA"))
    }
}
