package org.fenrevan.oxygram.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.SessionMeta

/**
 * Renders live samples to a self-describing CSV.
 *
 * Each row is stamped with the PHONE's clock at the moment the reading
 * arrived. The header and each row are ISO-8601 with the phone's zone
 * offset, and whether the device clock was also set to phone time is
 * recorded so the reader knows what they're looking at.
 */
object CsvExport {
    private val iso: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    /**
     * Digits and a dash only, so the name has no colons or spaces and sorts by time.
     */
    private val fileStamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    fun fileName(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String =
        "OxyGram-${Instant.ofEpochMilli(now).atZone(zone).format(fileStamp)}.csv"

    fun render(
        samples: List<Sample>,
        meta: SessionMeta,
        zone: ZoneId = ZoneId.systemDefault(),
        exportedAt: Long = System.currentTimeMillis(),
    ): String = buildString {
        appendLine("# OxyGram")
        appendLine("# by Alex Example of Example Labs")
        appendLine("# https://example-maker.example")
        appendLine("# Device: ${meta.deviceName.clean()}")
        appendLine("# Address: ${meta.address.clean()}")
        appendLine("# Protocol: ${meta.protocol.clean()}")
        appendLine("# Device clock set to phone time: ${if (meta.clockSynced) "yes" else "no"}")
        appendLine("# Each row is stamped with the phone clock when the reading arrived.")
        appendLine("# Exported: ${formatTime(exportedAt, zone)}")
        appendLine("time,oxygen_percent,heart_rate_bpm,battery_percent")
        for (s in samples) {
            // ISO_OFFSET_DATE_TIME carries the zone offset, so rows stay unambiguous when read in
            // another zone.
            append(formatTime(s.epochMillis, zone))
            append(',').append(s.spo2)
            append(',').append(s.heartRate)
            append(',')
            // A null battery leaves the last field empty, so every row still has four columns.
            if (s.battery != null) append(s.battery)
            appendLine()
        }
    }

    private fun formatTime(millis: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(millis).atZone(zone).format(iso)

    /**
     * Header values go inside "#" lines. A raw CR or LF would end the comment and start a stray
     * data row.
     */
    private fun String.clean(): String = replace('\n', ' ').replace('\r', ' ')
}
