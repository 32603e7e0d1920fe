package org.fenrevan.oxygram.model

/** High-level UI/acquisition phase. */
enum class Phase { IDLE, SCANNING, CONNECTING, STREAMING, ERROR }
