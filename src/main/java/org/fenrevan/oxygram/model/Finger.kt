package org.fenrevan.oxygram.model

/** Finger-probe state. */
enum class Finger { UNKNOWN, ON, OFF, CALIBRATING }
