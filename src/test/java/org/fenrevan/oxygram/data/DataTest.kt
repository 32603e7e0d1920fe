/*
 * Checks the session data path on plain JVM objects: the in-memory log's duplicate filter and size
 * cap, the CSV and key-value files a session is kept in, the export text, and the summary
 * statistics and chart decimation. Real temporary files are used, so malformed lines are loaded as
 * they would be from disk.
 */
package org.fenrevan.oxygram.data

import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.SessionMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The session's log, files, CSV and statistics.
class DataTest {
    /**
     * The defaults let a test change one field at a time, so two samples differ only where the
     * test means them to.
     */
    private fun s(t: Long, spo2: Int = 96, hr: Int = 60, battery: Int? = 80) = Sample(t, spo2, hr, battery)

    @Test
    fun sampleLogDropsOnlyNearDuplicates() {
        val log = SampleLog()
        assertTrue(log.add(s(0)))
        // A sample is dropped when SpO2 and heart rate match the last kept one and it arrives soon
        // after. At 399 ms with only battery changed it is dropped; at 700 ms, 301 ms after 399,
        // it is dropped; at 799 ms, 400 ms later, it is kept.
        assertFalse(log.add(s(399, battery = 10)))
        assertTrue(log.add(s(399, spo2 = 95)))
        assertFalse(log.add(s(700, spo2 = 95)))
        assertTrue(log.add(s(799, spo2 = 95)))
        assertEquals(listOf(0L, 399L, 799L), log.snapshot().map { it.epochMillis })
    }

    @Test
    fun sampleLogStopsAtItsCap() {
        val log = SampleLog()
        // Past MAX_SAMPLES the earliest samples are kept and the rest dropped. Once the log is
        // full, add refuses even a differing sample.
        log.replaceAll(List(SampleLog.MAX_SAMPLES + 5) { s(it * 1000L) })
        assertEquals(SampleLog.MAX_SAMPLES, log.size)
        assertEquals(0L, log.snapshot().first().epochMillis)
        assertFalse(log.add(s(-1, spo2 = 90)))
    }

    @Test
    fun sessionStoreRoundTripAndTolerantLoad() {
        val dir = Files.createTempDirectory("session").toFile()
        val csv = SessionStore.csvFile(dir)
        SessionStore.append(csv, s(1000))
        SessionStore.append(csv, s(2000, battery = null))
        // Appended: a blank line, a comment, a row without pulse, a bad time, a non-numeric
        // battery and an unfinished last row. Only the bad-battery row survives, with battery
        // null.
        csv.appendText("\n# note\n3000,97\nx,1,2\n4000,98,61,oops\n5000,9")
        assertEquals(listOf(s(1000), s(2000, battery = null), s(4000, 98, 61, null)), SessionStore.loadSamples(csv))
        SessionStore.reset(csv)
        assertTrue(SessionStore.loadSamples(csv).isEmpty())
        // A missing file loads as empty rather than failing.
        assertTrue(SessionStore.loadSamples(File(dir, "none.csv")).isEmpty())

        val meta = SessionMeta("Ring\nA=1", "C0:11", "Wellue Oxy", clockSynced = true)
        SessionStore.writeMeta(SessionStore.metaFile(dir), meta)
        // The newline in the device name is stored as a space, so the name cannot break the
        // one-key-per-line meta file.
        assertEquals(meta.copy(deviceName = "Ring A=1"), SessionStore.readMeta(SessionStore.metaFile(dir)))
        SessionStore.metaFile(dir).writeText("=x\nclockSynced=TRUE\ndevice=D\n")
        // The result equals a meta with only deviceName set, so the empty-key line and the
        // upper-case TRUE change nothing.
        assertEquals(SessionMeta(deviceName = "D"), SessionStore.readMeta(SessionStore.metaFile(dir)))
    }

    @Test
    fun csvHeaderAndRows() {
        val meta = SessionMeta("Ring\r\nX", "C0:11", "Wellue Oxy", clockSynced = false)
        // Times use the given offset: epoch 0 at +01:00 is 01:00, and the export time 120000 ms is
        // 01:02. The CR LF in the name becomes two spaces.
        val csv = CsvExport.render(listOf(s(0, 97, 64, null), s(60_000, 95, 70, 79)), meta, ZoneOffset.ofHours(1), 120_000).lines()
        assertTrue(csv.contains("# Device: Ring  X"))
        assertTrue(csv.contains("# Device clock set to phone time: no"))
        assertTrue(csv.contains("# Exported: 1970-01-01T01:02:00+01:00"))
        val rows = csv.dropWhile { it != "time,oxygen_percent,heart_rate_bpm,battery_percent" }.drop(1)
        // A null battery leaves the last column empty; the final empty line comes from the
        // trailing newline.
        assertEquals(listOf("1970-01-01T01:00:00+01:00,97,64,", "1970-01-01T01:01:00+01:00,95,70,79", ""), rows)
        assertEquals("OxyGram-19700101-010000.csv", CsvExport.fileName(0, ZoneOffset.ofHours(1)))
    }

    @Test
    fun statsDurationAndDecimation() {
        val empty = SessionStatsMath.of(emptyList())
        assertEquals(0, empty.count)
        assertNull(empty.spo2Avg)
        val stats = SessionStatsMath.of(listOf(s(5000, 98, 60), s(1000, 93, 81)))
        // With the later sample listed first, duration comes out as 0 rather than 4000 ms. The
        // SpO2 values 93 and 98 average 95.5.
        assertEquals(0L, stats.durationMillis)
        assertEquals(95.5, stats.spo2Avg!!, 1e-9)
        assertEquals(listOf(93, 98, 60, 81), listOf(stats.spo2Min, stats.spo2Max, stats.hrMin, stats.hrMax))

        // Durations are truncated, not rounded: 3,725,999 ms is 1 h 2 min 5.999 s, shown as 1h 2m
        // with seconds dropped once hours appear.
        assertEquals("1h 2m", SessionStatsMath.formatDuration(3_725_999))
        assertEquals("12m 5s", SessionStatsMath.formatDuration(725_000))
        assertEquals("0s", SessionStatsMath.formatDuration(-5))

        // A dip inside a bucket survives, and each bucket's pair stays in time order.
        val samples = List(100) { s(it * 1000L, spo2 = if (it == 37) 80 else if (it == 12) 99 else 95) }
        val drawn = SessionStatsMath.decimate(samples, 10)
        assertTrue(drawn.size <= 10)
        assertTrue(drawn.any { it.spo2 == 80 } && drawn.any { it.spo2 == 99 })
        assertEquals(drawn.map { it.epochMillis }.sorted(), drawn.map { it.epochMillis })
        // With a target of 3, all 100 samples come back unchanged.
        assertEquals(samples, SessionStatsMath.decimate(samples, 3))
    }
}
