package org.fenrevan.oxygram.model

/** One recorded sample. */
data class Sample(
    val epochMillis: Long,
    val spo2: Int,        // %
    val heartRate: Int,   // bpm
    val battery: Int?,    // % (nullable if not reported)
)
