/*
 * Drives the app through launch, the permission request, scanning and its timeout, stopping a
 * scan, filtering devices that are not oximeters and turning Bluetooth on. After each tap it
 * checks the on-screen text and Hub's state.
 */
package org.fenrevan.oxygram

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import org.fenrevan.oxygram.stubs.OxyIIOximeter
import org.fenrevan.oxygram.stubs.OxyOximeter
import org.fenrevan.oxygram.stubs.Pc60Oximeter
import org.fenrevan.oxygram.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

// Jobs 1 to 5: opening the app, scanning and Bluetooth.
class ConnectJobsTest : AppHarness() {

    /**
     * Advertises a named device with no service UUIDs. Its name matches none of DeviceNames' name
     * patterns, so classify returns UNKNOWN and the default list hides it.
     */
    private fun speakerInRange() {
        val name = "Kitchen Speaker".toByteArray()
        // ScanRecord.parseFromBytes reads length-prefixed fields, so the name field's length is
        // name.size + 1 to count its type byte.
        val record = byteArrayOf(2, 1, 6, (name.size + 1).toByte(), 9) + name
        Shadow.extract<ShadowBluetoothLeScanner>(Phone.adapter.bluetoothLeScanner).addScanResult(
            ScanResult(Phone.adapter.getRemoteDevice("AA:BB:CC:00:00:09"), ScanRecord.parseFromBytes(record), -40, 0L),
        )
    }

    @Test
    fun openTheApp() {
        launch()
        sees("OxyGram", "Ready to scan", "Scan for oximeters", "No saved readings yet.")
        val service = Phone.services.single().get()
        assertTrue(service is OximeterService)
        assertNotNull(Hub.getLink())
        assertTrue(Hub.ui.value.bluetoothOn)
        // A bound connection shows that the activity binds to the service, whose onBind returns a
        // bare Binder.
        assertTrue(shadowOf(Phone.app).boundServiceConnections.isNotEmpty())
    }

    @Test
    fun scanAsksPermissionFirstAndListsOximetersBySignal() {
        speakerInRange()
        launch(allowed = false, inRange = arrayOf(Pc60Oximeter(), OxyOximeter(), OxyIIOximeter()))
        tap("Scan for oximeters")
        val asked = shadowOf(activity()).lastRequestedPermission
        // Denies every requested permission, giving one result per permission name.
        activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
        sees("Bluetooth permission is required to reach the oximeter.")

        Phone.allowPermissions()
        tap("Scan for oximeters")
        sees("Looking for a Wellue oximeter", "Stop scan", "Wellue Oxy · -52 dBm", "Wellue O2Ring-S · -60 dBm", "Wellue fingertip · -71 dBm")
        val rows = compose.onAllNodesWithText(" dBm", substring = true).fetchSemanticsNodes()
        // Rows come strongest signal first: -52, -60, then -71 dBm. The devices were brought in
        // range in a different order, so this checks that the list is sorted.
        assertEquals(listOf("O2Ring 2201", "O2Ring-S 5120", "PC-60F_SN0417"), rows.map { it.config[SemanticsProperties.Text].first().text })
        gone("Kitchen Speaker")
        // With nothing stopping it, the scan ends by itself after 12 s.
        settle(12_000)
        sees("Choose an oximeter", "Scan for oximeters")
    }

    @Test
    fun scanWithBluetoothSwitchedOffShowsBanner() {
        launch()
        Phone.bluetooth(false)
        tap("Scan for oximeters")
        sees("Turn Bluetooth on, then scan again.", "Scan for oximeters")
    }

    @Test
    fun scanFindingNoOximeterSaysSo() {
        speakerInRange()
        launch()
        tap("Scan for oximeters")
        settle(12_000)
        sees("No Wellue oximeter found")
    }

    @Test
    fun stopScan() {
        launch(inRange = arrayOf(OxyOximeter()))
        tap("Scan for oximeters")
        tap("Stop scan")
        sees("Scan stopped", "Scan for oximeters")
        // A scan started again runs its own 12 s; the stopped one's timer does not end it.
        settle(6_000)
        tap("Scan for oximeters")
        settle(7_000)
        sees("Stop scan")
        settle(5_000)
        sees("Choose an oximeter")
    }

    @Test
    fun showAndHideDevicesThatAreNotOximeters() {
        speakerInRange()
        launch(inRange = arrayOf(OxyOximeter()))
        tap("Scan for oximeters")
        gone("Kitchen Speaker")
        tap("Show all nearby devices")
        sees("Kitchen Speaker", "Unknown · -40 dBm", "O2Ring 2201")
        tap("Hide devices that are not oximeters")
        gone("Kitchen Speaker")
    }

    @Test
    fun turnOnBluetooth() {
        launch(bluetooth = false)
        tap("Turn on Bluetooth")
        // The enable request goes out as an activity for result; cancelling it leaves the adapter
        // off.
        var request = shadowOf(activity()).nextStartedActivityForResult
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", request.intent.action)
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        settle()
        sees("Bluetooth is still off.", "Turn on Bluetooth")

        tap("Turn on Bluetooth")
        request = shadowOf(activity()).nextStartedActivityForResult
        // The adapter is switched on before the OK result is delivered, so the Turn on Bluetooth
        // button gives way to Scan for oximeters.
        Phone.bluetooth(true)
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        settle()
        sees("Scan for oximeters")
        gone("Bluetooth is still off.")
    }
}
