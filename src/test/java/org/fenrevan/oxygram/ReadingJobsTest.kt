/*
 * Streams from each of the three device kinds and checks what the screen, Hub and the session
 * files show. The tests cover live values, device details, recording, a full session,
 * disconnecting, the clock command and the foreground notification. Most tests start with
 * streamFrom, which launches the app, scans, picks the device and settles for four seconds.
 */
package org.fenrevan.oxygram

import android.app.Service
import android.bluetooth.BluetoothProfile
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.fenrevan.oxygram.data.CsvExport
import org.fenrevan.oxygram.stubs.OxyIIOximeter
import org.fenrevan.oxygram.stubs.OxyOximeter
import org.fenrevan.oxygram.stubs.Pc60Oximeter
import org.fenrevan.oxygram.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

// Jobs 6 to 11 and 18: reading the three kinds of oximeter, recording, disconnecting, the clock and
// the foreground service.
class ReadingJobsTest : AppHarness() {
    // To the hour, so a minute turning over mid-test does not matter; the clock starts 137 minutes off.
    private val hour = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:")

    /**
     * Every sample must carry 97 and 64, the values the devices here send, so any wrongly decoded
     * sample fails the check.
     */
    private fun seesLiveReading() {
        sees("Receiving oxygen and heart rate", "97", "64", "Finger detected")
        assertTrue(Hub.samples.value.isNotEmpty())
        assertTrue(Hub.samples.value.all { it.spo2 == 97 && it.heartRate == 64 })
    }

    @Test
    fun readOxyOximeter() {
        val ring = streamFrom(OxyOximeter())
        seesLiveReading()
        sees("Wellue Oxy", "O2Ring · SN 2201A0042 · fw 2.4.1", "Oximeter clock ${ring.clock.format(hour)}", "Battery 80%")
    }

    @Test
    fun oxyFallsBackToTheLegacyCommand() {
        streamFrom(OxyOximeter().apply { knowsRealtime = false }, seconds = 5)
        seesLiveReading()
    }

    @Test
    fun readOxyIIOximeter() {
        streamFrom(OxyIIOximeter())
        seesLiveReading()
        sees("Wellue O2Ring-S", "O2Ring-S · SN S5120B7781 · fw 1.3.0", "Battery 80%")
    }

    @Test
    fun readPc60Oximeter() {
        streamFrom(Pc60Oximeter())
        seesLiveReading()
        sees("Wellue fingertip", "This fingertip model does not accept a clock command.")
    }

    @Test
    fun fingerOffShowsNoValuesAndRecordsNothing() {
        // With no finger, the live oxygen value stays null and Hub stores no sample.
        streamFrom(OxyOximeter().apply { fingerOn = false })
        sees("No finger")
        assertNull(Hub.ui.value.liveSpo2)
        assertTrue(Hub.samples.value.isEmpty())
    }

    @Test
    fun recordTheSession() {
        streamFrom(OxyOximeter())
        val count = Hub.samples.value.size
        sees("$count readings")
        // Rows end in oxygen, heart rate and battery; one matching row per sample shows that each
        // sample is appended exactly once.
        val rows = File(files, "session.csv").readLines().filter { it.endsWith(",97,64,80") }
        assertEquals(count, rows.size)
        val meta = File(files, "session-meta.txt").readText()
        // The meta file holds the device name, address and protocol label as key=value lines, in
        // that order.
        assertTrue(meta, meta.contains("device=O2Ring 2201\naddress=C0:11:22:33:44:01\nprotocol=Wellue Oxy\n"))
    }

    @Test
    fun fullSessionRecordsNoMore() {
        // Writes 200,000 rows, millis 0 to 199,999,000, each with an empty battery field. The
        // session counts as full, so the device's readings must be refused.
        val rows = StringBuilder("millis,spo2,heart_rate,battery\n")
        for (i in 0 until 200_000) rows.append(i * 1000L).append(",95,60,\n")
        File(files, "session.csv").writeText(rows.toString())
        val ring = OxyOximeter()
        launch(inRange = arrayOf(ring))
        tap("Scan for oximeters")
        tap(ring.name)
        // The notice is the status until the next reading's status replaces it.
        val statuses = (1..12).map { settle(250); Hub.ui.value.status }
        assertTrue(statuses.contains("This session is full. Save the CSV, then clear it to keep recording."))
        assertEquals(200_000, Hub.samples.value.size)
        // No 97 reading appears, so nothing from the device was appended.
        assertTrue(Hub.samples.value.none { it.spo2 == 97 })
    }

    @Test
    fun disconnectKeepsReadings() {
        val ring = streamFrom(OxyOximeter())
        val count = Hub.samples.value.size
        tap("Disconnect")
        sees("Disconnected", "Scan for oximeters", "$count readings", "Not connected")
        assertFalse(ring.connected)
        // Three more seconds after disconnecting must add no samples.
        settle(3000)
        assertEquals(count, Hub.samples.value.size)
    }

    @Test
    fun disconnectDuringTheRetryStaysDisconnected() {
        val ring = OxyOximeter()
        launch(inRange = arrayOf(ring))
        // The first attempt fails with status 133, as from a ring still waking up; the retry waits 700 ms.
        Shadow.extract<ShadowBluetoothDevice>(Phone.adapter.getRemoteDevice(ring.address)).setGattConnectionInterceptor { g ->
            Shadow.extract<ShadowBluetoothGatt>(g).gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
        tap("Scan for oximeters")
        tap(ring.name)
        ring.bringInRange(Phone.adapter)
        // Disconnect lands inside the 700 ms wait before the retry. The two seconds that follow
        // cover the wait, and no connection may be made.
        tap("Disconnect")
        settle(2000)
        assertFalse(ring.connected)
        sees("Disconnected", "Scan for oximeters")
    }

    @Test
    fun connectingElsewhereEndsTheStream() {
        streamFrom(OxyOximeter())
        val service: Service = Phone.services.single().get()
        // The screen hides its list while streaming; this is the call its onConnect makes.
        Hub.connect("AA:BB:CC:00:00:77")
        settle()
        // Starting a new connection stops the foreground at once, before the attempt fails.
        assertTrue(shadowOf(service).isForegroundStopped)
        // 18 s gives the attempt time to give up and show its message.
        settle(18_000)
        sees("The oximeter did not answer. Wake it and try again.")
    }

    @Test
    fun setOxyClock() {
        val ring = streamFrom(OxyOximeter())
        // The device clock starts more than 100 minutes behind the phone, so the later
        // within-5-seconds check proves the sync actually set it.
        assertTrue(Duration.between(ring.clock, LocalDateTime.now()).toMinutes() > 100)
        tap("Sync phone clock to oximeter")
        settle(2000)
        sees("Oximeter clock set to the phone's current date and time.", "Oximeter clock ${LocalDateTime.now().format(hour)}")
        assertTrue(Duration.between(ring.clock, LocalDateTime.now()).abs().seconds < 5)
        assertTrue(File(files, "session-meta.txt").readText().contains("clockSynced=true"))
        // The exported CSV header reports the sync.
        assertTrue(CsvExport.render(Hub.samples.value, Hub.meta).contains("# Device clock set to phone time: yes"))
    }

    @Test
    fun setOxyIIClock() {
        val ring = streamFrom(OxyIIOximeter())
        tap("Sync phone clock to oximeter")
        settle(2000)
        sees("Oximeter clock set to the phone's current date and time.", "Oximeter clock ${LocalDateTime.now().format(hour)}")
        assertTrue(Duration.between(ring.clock, LocalDateTime.now()).abs().seconds < 5)
        assertTrue(Hub.meta.clockSynced)
    }

    @Test
    fun keepReadingInTheForeground() {
        val ring = streamFrom(OxyOximeter())
        val service: Service = Phone.services.single().get()
        // The notification carries the status icon and uses the app name as its title.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_oxy, notification.smallIcon.resId)
        assertEquals("OxyGram", notification.extras.getString("android.title"))
        assertFalse(shadowOf(service).isForegroundStopped)

        tap("Disconnect")
        // Disconnect makes onStreaming(false) stop the foreground with STOP_FOREGROUND_REMOVE,
        // which removes the notification too.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)

        stream(ring)
        // Destroying the service closes the link and clears Hub's reference, which also ends the
        // device connection.
        Phone.services.single().destroy()
        settle()
        assertFalse(ring.connected)
        assertNull(Hub.getLink())
    }
}
