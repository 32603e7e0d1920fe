package org.fenrevan.oxygram.model

/** The protocol stack a scanned device speaks, or that is connected. */
enum class ProtocolKind(val label: String) {
    OXY("Wellue Oxy"),
    OXY_II("Wellue O2Ring-S"),
    /**
     * Only OXY and OXY_II report setsClock; PC60 and UNKNOWN never do.
     */
    PC60("Wellue fingertip"),
    UNKNOWN("Unknown");

    /** Whether this protocol sets the device clock. */
    val setsClock: Boolean get() = this == OXY || this == OXY_II
}
