/*
 * Keeps the live session on disk as an append-only CSV of raw millisecond timestamps, plus a
 * key=value file for the session metadata. reset writes a fresh header, append adds one row per
 * sample and creates the file first if needed, and loadSamples reads every row back. readMeta and
 * writeMeta round-trip the four SessionMeta fields, and callers get both paths from csvFile and
 * metaFile.
 */
package org.fenrevan.oxygram.data

import java.io.File

import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.SessionMeta

/**
 * Persists the live session so graphs survive an app restart.
 *
 * One session file + one metadata file. Timestamps are ALWAYS the phone's
 * clock — see [Sample].
 */
object SessionStore {
    /**
     * Fixed names mean one session per directory; a new session replaces the old one.
     */
    private const val CSV = "session.csv"
    private const val META = "session-meta.txt"

    fun csvFile(dir: File) = File(dir, CSV)
    fun metaFile(dir: File) = File(dir, META)

    /** Loads every persisted sample. History is never truncated — the whole log. */
    fun loadSamples(file: File): List<Sample> {
        if (!file.exists()) return emptyList()
        val result = ArrayList<Sample>()
        file.useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                // Skips blank lines, comment lines and the header row that reset writes.
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("millis")) continue
                val parts = trimmed.split(',')
                // Bad rows are skipped rather than failing the whole load: fewer than three
                // fields, or a non-number in the first three. The fourth field is optional; in
                // "5000,97,62," battery becomes null.
                if (parts.size < 3) continue
                val millis = parts[0].toLongOrNull() ?: continue
                val spo2 = parts[1].toIntOrNull() ?: continue
                val hr = parts[2].toIntOrNull() ?: continue
                val battery = parts.getOrNull(3)?.toIntOrNull()
                result += Sample(millis, spo2, hr, battery)
            }
        }
        return result
    }

    /** Starts a fresh session file. */
    fun reset(file: File) {
        file.parentFile?.mkdirs()
        // writeText overwrites the file, so this discards any earlier session.
        file.writeText("# OxyGram session\n# by Alex Example of Example Labs, example-maker.example\nmillis,spo2,heart_rate,battery\n")
    }

    /** Appends one sample. Caller is responsible for de-jittering. */
    fun append(file: File, sample: Sample) {
        // Makes sure the header is in place before the first row.
        if (!file.exists()) reset(file)
        // A null battery is written as an empty last field, which loadSamples reads back as null.
        file.appendText("${sample.epochMillis},${sample.spo2},${sample.heartRate},${sample.battery ?: ""}\n")
    }

    fun readMeta(file: File): SessionMeta {
        // A missing file gives the default SessionMeta.
        if (!file.exists()) return SessionMeta()
        val map = HashMap<String, String>()
        file.readLines().forEach { line ->
            val idx = line.indexOf('=')
            // Splits at the first '=', so values may contain '='; lines with no key are ignored,
            // and a repeated key keeps its last value.
            if (idx > 0) map[line.substring(0, idx)] = line.substring(idx + 1)
        }
        return SessionMeta(
            deviceName = map["device"] ?: "",
            address = map["address"] ?: "",
            protocol = map["protocol"] ?: "",
            clockSynced = map["clockSynced"] == "true",
        )
    }

    fun writeMeta(file: File, meta: SessionMeta) {
        file.parentFile?.mkdirs()
        file.writeText(
            buildString {
                // Newlines in the device name and protocol become spaces so each value stays on
                // one key line.
                append("device=").append(meta.deviceName.replace('\n', ' ')).append('\n')
                append("address=").append(meta.address).append('\n')
                append("protocol=").append(meta.protocol.replace('\n', ' ')).append('\n')
                append("clockSynced=").append(meta.clockSynced).append('\n')
            },
        )
    }
}
