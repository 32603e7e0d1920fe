package org.fenrevan.oxygram.ble

/**
 * CRC-8 of the oximeter frames: polynomial 0x07, initial value 0, MSB first, no reflection and no
 * final XOR. Both Oxy protocols frame with the same CRC.
 */
object Crc {
    fun oxy(bytes: ByteArray, offset: Int, length: Int): Int {
        var crc = 0
        for (i in offset until offset + length) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1
            }
            crc = crc and 0xFF
        }
        return crc
    }

    fun oxyII(bytes: ByteArray, offset: Int, length: Int): Int = oxy(bytes, offset, length)
}
