package org.fenrevan.oxygram.model

/**
 * A device seen during a scan, with its name, address and signal strength.
 */
data class FoundDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val kind: ProtocolKind,
)
