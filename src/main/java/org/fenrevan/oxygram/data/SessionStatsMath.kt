/*
 * Turns a time-ordered list of samples into summary figures, a short readable duration and a
 * thinned list for drawing. Nothing is kept between calls, so each function works only on the list
 * passed in, and none of them changes it.
 */
package org.fenrevan.oxygram.data

import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.SessionStats

/** Pure session statistics. */
object SessionStatsMath {
    fun of(samples: List<Sample>): SessionStats {
        // An empty list gives count 0, zero duration and null for every average and extreme, so
        // callers must handle the nulls rather than expect a zero average.
        if (samples.isEmpty()) return SessionStats(0, 0L, null, null, null, null, null, null)
        // Duration is last minus first timestamp, so the list must be in time order; a reversed
        // list would give a negative span, which is clamped to 0.
        val duration = (samples.last().epochMillis - samples.first().epochMillis).coerceAtLeast(0L)
        return SessionStats(
            count = samples.size,
            durationMillis = duration,
            spo2Avg = samples.map { it.spo2 }.average(),
            spo2Min = samples.minOf { it.spo2 },
            spo2Max = samples.maxOf { it.spo2 },
            hrAvg = samples.map { it.heartRate }.average(),
            hrMin = samples.minOf { it.heartRate },
            hrMax = samples.maxOf { it.heartRate },
        )
    }

    /** "3h 42m" / "12m 5s" / "47s". */
    fun formatDuration(ms: Long): String {
        // Example: 13,325,000 ms gives 13,325 s, so h=3, m=42, s=5 and the result is "3h 42m";
        // seconds are dropped once hours appear, and a negative input shows as "0s".
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    /**
     * Subsample to at most [maxPoints] for drawing, KEEPING THE EXTREMES: each
     * time-bucket contributes its min and max, so min/max for the window survive
     * downsampling and a sleep dip is never thinned away.
     */
    fun decimate(samples: List<Sample>, maxPoints: Int): List<Sample> {
        // Lists already small enough, and any maxPoints under 4, are returned as the same list,
        // unthinned.
        if (samples.size <= maxPoints || maxPoints < 4) return samples
        // Each bucket adds at most two points, so the output never exceeds maxPoints rounded down
        // to even; maxPoints 1001 gives 500 buckets and at most 1000 points.
        val buckets = maxPoints / 2
        val out = ArrayList<Sample>(buckets * 2)
        for (b in 0 until buckets) {
            // Integer edges spread the remainder: 10 samples in 4 buckets give edges 0, 2, 5, 7,
            // 10, so the buckets hold 2, 3, 2 and 3 samples.
            val from = samples.size * b / buckets
            val to = minOf(samples.size * (b + 1) / buckets, samples.size)
            if (from >= to) continue
            var lowest = samples[from]
            var highest = samples[from]
            for (k in from until to) {
                val sample = samples[k]
                // Only spo2 picks the points, so heart-rate extremes can still be thinned; strict
                // comparisons keep the earliest sample of a tie.
                if (sample.spo2 < lowest.spo2) lowest = sample
                if (sample.spo2 > highest.spo2) highest = sample
            }
            // The pair is added in time order so the drawn line moves forward; when both compare
            // equal, one point is added.
            if (lowest.epochMillis <= highest.epochMillis) {
                out += lowest
                if (highest != lowest) out += highest
            } else {
                out += highest
                if (lowest != highest) out += lowest
            }
        }
        return out
    }
}
