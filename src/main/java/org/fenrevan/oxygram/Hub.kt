/*
 * Hub keeps the UI state flow, the sample log with its published snapshot, and the session
 * metadata. Sample and metadata changes are posted to a main-thread Handler, so they run in
 * posting order along with the CSV and metadata writes. open() must first be given a directory, or
 * samples stay in memory and metadata is not written. Link commands go to the current OximeterLink
 * and return null when none is set.
 */
package org.fenrevan.oxygram

import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.fenrevan.oxygram.ble.OximeterLink
import org.fenrevan.oxygram.data.SampleLog
import org.fenrevan.oxygram.data.SessionStore
import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.SessionMeta
import org.fenrevan.oxygram.model.UiState

/**
 * App-wide holder for live UI state, the session's sample log and its metadata.
 *
 * Writes to [ui], [log] and [meta] are marshalled onto the main thread.
 */
object Hub {

    val ui = MutableStateFlow(UiState())

    /** Snapshot of the recorded samples, republished after every accepted sample. */
    val samples = MutableStateFlow<List<Sample>>(emptyList())
    /**
     * Replaced as a whole by copy() inside posted blocks; other threads may read it.
     */
    var meta: SessionMeta = SessionMeta()
        private set

    private val main = Handler(Looper.getMainLooper())
    private var link: OximeterLink? = null
    private var directory: File? = null

    /** All samples of the current session. */
    private val log = SampleLog()
    /**
     * Limits the full-session status to once per fill, until clearSession resets it.
     */
    private var announcedFull = false

    fun getLink(): OximeterLink? = link
    fun setLink(value: OximeterLink?) { link = value }

    /**
     * Open the current session's files and restore the persisted samples and
     * metadata. Only the first call takes effect.
     */
    fun open(directory: File) {
        // Later calls are ignored, even with another directory, so all files stay under the first
        // one.
        if (this.directory != null) return
        this.directory = directory

        val restored = SessionStore.loadSamples(SessionStore.csvFile(directory))
        meta = SessionStore.readMeta(SessionStore.metaFile(directory))

        log.replaceAll(restored)
        samples.value = log.snapshot()
        ui.value = ui.value.copy(sampleCount = log.size)
    }

    fun update(block: (UiState) -> UiState) {
        // On the main thread the block runs at once and the caller sees the result on return.
        // Elsewhere it is posted and reads ui.value when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) ui.value = block(ui.value)
        else main.post { ui.value = block(ui.value) }
    }

    fun addSample(sample: Sample) {
        main.post {
            // Once the log holds MAX_SAMPLES, later samples are dropped without touching the CSV
            // until the session is cleared.
            if (log.size >= SampleLog.MAX_SAMPLES) {
                if (!announcedFull) {
                    announcedFull = true
                    ui.value = ui.value.copy(
                        status = "This session is full. Save the CSV, then clear it to keep recording.",
                        messageIsError = true,
                    )
                }
                return@post
            }
            // A sample that log.add rejects is neither written to the CSV nor published.
            if (!log.add(sample)) return@post

            directory?.let { SessionStore.append(SessionStore.csvFile(it), sample) }
            samples.value = log.snapshot()
            ui.value = ui.value.copy(sampleCount = log.size)
        }
    }

    fun rememberDevice(name: String, address: String, protocol: String) {
        main.post {
            meta = meta.copy(deviceName = name, address = address, protocol = protocol)
            persistMeta()
        }
    }

    fun markClockSynced() {
        main.post {
            meta = meta.copy(clockSynced = true)
            persistMeta()
        }
    }

    fun clearSession() {
        main.post {
            log.clear()
            announcedFull = false
            samples.value = emptyList()
            // Device name, address and protocol are kept; only the clock-sync flag starts over.
            meta = meta.copy(clockSynced = false)

            // File reset and metadata write happen only after open() has set a directory.
            directory?.let {
                SessionStore.reset(SessionStore.csvFile(it))
                persistMeta()
            }
            ui.value = ui.value.copy(sampleCount = 0, status = "Session cleared.", messageIsError = false)
        }
    }

    fun scan() = link?.startScan()
    fun stopScan() = link?.stopScan()
    fun connect(address: String) = link?.connect(address)
    fun disconnect() = link?.disconnect()
    fun setClock() = link?.setClockToNow()

    private fun persistMeta() {
        directory?.let { SessionStore.writeMeta(SessionStore.metaFile(it), meta) }
    }
}
