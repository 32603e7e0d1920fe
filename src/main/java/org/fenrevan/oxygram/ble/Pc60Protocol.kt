package org.fenrevan.oxygram.ble

import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.Reading

/**
 * Decoder for the PC-60 BLE pulse oximeter, which streams a binary protocol over
 * Nordic UART.
 */
object Pc60Protocol {
    const val SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    const val WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
    const val NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"

    /**
     * Parse a single complete `AA 55` packet into a reading, or null for other packet types
     * and malformed input.
     *
     * Numeric packet layout:
     * `[0]=AA [1]=55 [4]=01(realtime) [5]=spo2 [6]=pulse`
     */
    fun parseNumeric(packet: ByteArray): Reading? {
        // Index 6 is the highest read, so at least 7 bytes are needed.
        if (packet.size < 7) return null
        if ((packet[0].toInt() and 0xFF) != 0xAA || (packet[1].toInt() and 0xFF) != 0x55) return null
        if ((packet[4].toInt() and 0xFF) != 0x01) return null // realtime numeric frame only
        val spo2 = packet[5].toInt() and 0xFF
        val hr = packet[6].toInt() and 0xFF

        // Same plausibility ranges as OxyProtocol's reading.
        val plausible = spo2 in 50..100 && hr in 25..250
        // There is no lead-off flag here, so finger state comes from the values alone.
        val finger = when {
            plausible -> Finger.ON                    // clean values imply a finger is present
            spo2 == 0 && hr == 0 -> Finger.CALIBRATING // zeros while the device settles
            else -> Finger.OFF
        }
        // Pulse is kept only up to 250, lower than OxyProtocol's 300.
        return Reading(
            spo2 = spo2.takeIf { it in 1..100 },
            heartRate = hr.takeIf { it in 1..250 },
            battery = null, // no battery field in this packet
            finger = finger,
            valid = finger == Finger.ON && plausible,
        )
    }
}
