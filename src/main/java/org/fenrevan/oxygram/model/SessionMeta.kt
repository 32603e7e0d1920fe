package org.fenrevan.oxygram.model

/** Device/acquisition metadata attached to a run. */
data class SessionMeta(
    val deviceName: String = "",
    val address: String = "",
    val protocol: String = "",
    /** Whether the device clock was synced. */
    val clockSynced: Boolean = false,
)
