package org.fenrevan.oxygram.model

/** Immutable UI state. */
data class UiState(
    val phase: Phase = Phase.IDLE,
    val status: String = "Ready to scan",
    val bluetoothOn: Boolean = true,
    val scanning: Boolean = false,
    val devices: List<FoundDevice> = emptyList(),
    val showAllDevices: Boolean = false,
    val showPicker: Boolean = false,

    // Connected device.
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val protocolLabel: String? = null,
    val detailLine: String? = null,
    val deviceTime: String? = null,
    val canSetClock: Boolean = false,

    // Live reading.
    val liveSpo2: Int? = null,
    val liveHr: Int? = null,
    val liveBattery: Int? = null,
    val finger: Finger = Finger.UNKNOWN,
    val liveAt: Long? = null,

    // Feedback.
    val message: String? = null,
    val messageIsError: Boolean = false,
    val sampleCount: Int = 0,
)
