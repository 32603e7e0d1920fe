package org.fenrevan.oxygram.model

/** Summary statistics over a session's samples. */
data class SessionStats(
    val count: Int,
    val durationMillis: Long,
    val spo2Avg: Double?,
    val spo2Min: Int?,
    val spo2Max: Int?,
    val hrAvg: Double?,
    val hrMin: Int?,
    val hrMax: Int?,
)
