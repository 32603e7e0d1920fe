package org.fenrevan.oxygram.model

/**
 * Live reading.
 * [spo2] in %, [heartRate] in bpm; fields are nullable.
 */
data class Reading(
    val spo2: Int?,
    val heartRate: Int?,
    val battery: Int?,
    val finger: Finger,
    val valid: Boolean,
)
