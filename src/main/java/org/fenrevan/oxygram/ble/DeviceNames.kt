package org.fenrevan.oxygram.ble

import org.fenrevan.oxygram.model.ProtocolKind

/** Names and protocol kinds of scan results. */
object DeviceNames {
    /**
     * An advertised service decides first, preferring OXY_II, then OXY, then PC60 as the link does;
     * without one the advertised name decides.
     */
    fun classify(name: String?, uuids: List<String>): ProtocolKind {
        fun has(service: String) = uuids.any { it.equals(service, ignoreCase = true) }
        if (has(OxyIIProtocol.SERVICE)) return ProtocolKind.OXY_II
        if (has(OxyProtocol.SERVICE)) return ProtocolKind.OXY
        if (has(Pc60Protocol.SERVICE)) return ProtocolKind.PC60
        val n = name?.trim()?.uppercase() ?: return ProtocolKind.UNKNOWN
        return when {
            // The O2Ring-S family is checked before the other O2Ring names it starts like.
            n.startsWith("O2RING-S") || n.startsWith("O2RING S") -> ProtocolKind.OXY_II
            n.startsWith("O2RING") || n.startsWith("OXY") -> ProtocolKind.OXY
            n.contains("PC-60") || n.contains("PC60") -> ProtocolKind.PC60
            else -> ProtocolKind.UNKNOWN
        }
    }

    /** The advertised name, trimmed, or the address when there is none. */
    fun displayName(name: String?, address: String): String =
        name?.trim()?.ifEmpty { null } ?: address
}
