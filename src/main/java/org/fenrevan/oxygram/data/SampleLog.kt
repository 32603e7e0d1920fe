package org.fenrevan.oxygram.data

import org.fenrevan.oxygram.model.Sample

/**
 * A growing log of live samples, with de-jitter.
 *
 * To stop a frozen probe flooding identical numbers, a reading is dropped
 * only when it exactly matches the last one added AND is less than
 * [MIN_GAP_MS] after it — i.e. near-duplicate noise, never a genuine change
 * or a steady reading held over time. [MAX_SAMPLES] is a hard ceiling
 * against runaway memory only.
 */
class SampleLog {
    private val items = ArrayList<Sample>()

    val size: Int get() = items.size

    /**
     * A copy, so callers can iterate it while add keeps appending.
     */
    fun snapshot(): List<Sample> = items.toList()

    /**
     * Adds a sample (de-jittered). Returns true if it was kept.
     */
    fun add(sample: Sample): Boolean {
        // The hard ceiling: only against runaway memory, not for history length.
        if (items.size >= MAX_SAMPLES) return false

        // The gap is measured from the last kept sample, not the last arrival. A frozen probe
        // sending identical readings every 100 ms keeps one at 0 ms and the next at 400 ms.
        // Battery is not compared, so a battery-only change within the gap is dropped.
        val last = items.lastOrNull()
        if (last != null && sample.epochMillis - last.epochMillis < MIN_GAP_MS &&
            last.spo2 == sample.spo2 && last.heartRate == sample.heartRate
        ) {
            return false
        }
        items.add(sample)
        return true
    }

    fun clear() = items.clear()

    /** Replaces contents (e.g. reloading from persisted storage). */
    fun replaceAll(samples: List<Sample>) {
        items.clear()
        // take keeps the oldest samples, matching add, which refuses new ones once the ceiling is
        // hit.
        items.addAll(samples.take(MAX_SAMPLES))
    }

    companion object {
        /**
         * A duplicate within this many ms of the last kept reading is dropped
         * (de-jitter only). Past this, identical readings still keep recording,
         * so a held steady value stays visible across time.
         */
        private const val MIN_GAP_MS = 400L

        /** Hard ceiling so history cannot grow without bound. Never a rotating buffer. */
        const val MAX_SAMPLES = 200_000
    }
}
