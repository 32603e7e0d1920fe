package org.fenrevan.oxygram

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import org.fenrevan.oxygram.data.CsvExport
import org.fenrevan.oxygram.data.Share
import org.fenrevan.oxygram.ui.OxyGramScreen
import org.fenrevan.oxygram.ui.ink

// Requests the Bluetooth permissions, starts the oximeter service and forwards the
// Compose actions into [Hub]. The screen is [OxyGramScreen].
class MainActivity : ComponentActivity() {

    private var bound = false
    private var pending: (() -> Unit)? = null

    // The service is only bound; neither callback needs to do anything.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val action = pending
        // Cleared before any outcome so a denied request never replays the action on a later,
        // unrelated result.
        pending = null
        // A storage request that was denied stops here, before the Bluetooth check.
        val legacyStorageDenied = grants.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            !has(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (legacyStorageDenied) {
            Hub.update { it.copy(message = "Storage permission is required to save the CSV on this Android version.", messageIsError = true) }
            return@registerForActivityResult
        }
        // A granted storage request runs the save; the Bluetooth set does not concern it. Otherwise
        // only the required set decides; a denied notification permission still lets the action
        // run. Permissions that were already held are missing from grants, since only missing ones
        // were asked for, so has() covers them.
        val allGranted = grants.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            requiredPermissions().all { grants[it] == true || has(it) }
        if (allGranted) {
            action?.invoke()
        } else {
            Hub.update { it.copy(message = "Bluetooth permission is required to reach the oximeter.", messageIsError = true) }
        }
    }

    private val bluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The user may or may not have enabled Bluetooth; the hub publishes whatever the adapter reports.
        val on = bluetoothOn()
        Hub.update { it.copy(bluetoothOn = on, message = if (on) null else "Bluetooth is still off.", messageIsError = !on) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(ink.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(ink.toArgb()),
        )
        // Started as well as bound, so the service keeps running after onStop unbinds it.
        startService(Intent(this, OximeterService::class.java))

        setContent {
            OxyGramScreen(
                onScan = { withPermissions { Hub.scan() } },
                onStopScan = { Hub.stopScan() },
                onEnableBluetooth = { askForBluetooth() },
                onConnect = { address -> withPermissions { Hub.connect(address) } },
                onDisconnect = { Hub.disconnect() },
                onSetClock = { Hub.setClock() },
                onShare = { shareCsv() },
                onSave = { saveCsv() },
                onClear = { Hub.clearSession() },
                onOpenSite = { openSite() },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // bindService can return false; onStop must then skip unbindService, which throws for a
        // connection that was never bound.
        bound = bindService(Intent(this, OximeterService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        if (bound) {
            unbindService(connection)
            bound = false
        }
        super.onStop()
    }

    /** Runs [block] once the BLE permissions are granted, first asking for any missing ones (and, from 13, the notification one). */
    private fun withPermissions(block: () -> Unit) {
        // One dialog asks for both sets together, so the user isn't prompted twice.
        val needed = (requiredPermissions() + optionalPermissions()).filterNot { has(it) }
        if (needed.isEmpty()) {
            block()
        } else {
            // Only the latest waiting action is kept; a second request before the result arrives
            // replaces the first.
            pending = block
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun askForBluetooth() {
        // From API 31 the enable request needs BLUETOOTH_CONNECT, so it goes through the
        // permission check first.
        withPermissions {
            bluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    private fun shareCsv() {
        val rows = Hub.samples.value
        // An empty session shares nothing and shows no banner.
        if (rows.isEmpty()) return
        try {
            Share.share(this, CsvExport.fileName(), CsvExport.render(rows, Hub.meta))
        } catch (e: Exception) {
            Hub.update { it.copy(message = "Couldn't open the share sheet.", messageIsError = true) }
        }
    }

    private fun saveCsv() {
        // The legacy storage permission is only requested up to API 28.
        val storageNeeded = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            emptyArray()
        }
        val missing = storageNeeded.filterNot { has(it) }
        if (missing.isNotEmpty()) {
            // The launcher callback runs this again, and the second pass then finds the storage
            // permission held.
            pending = { saveCsv() }
            permissionLauncher.launch(missing.toTypedArray())
            return
        }
        val rows = Hub.samples.value
        if (rows.isEmpty()) return
        try {
            val name = CsvExport.fileName()
            val uri = Share.saveToDownloads(this, name, CsvExport.render(rows, Hub.meta))
            Hub.update {
                // A null uri means the file wasn't written, and is reported like an exception.
                if (uri != null) {
                    it.copy(message = "Saved $name to Downloads.", messageIsError = false)
                } else {
                    it.copy(message = "Couldn't save the CSV.", messageIsError = true)
                }
            }
        } catch (e: Exception) {
            Hub.update { it.copy(message = "Couldn't save the CSV.", messageIsError = true) }
        }
    }

    private fun openSite() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")))
        } catch (e: Exception) {
            Hub.update { it.copy(message = "Open vendor.example in a browser.", messageIsError = false) }
        }
    }

    private fun has(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun bluetoothOn(): Boolean {
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        // A device without a Bluetooth adapter reports off.
        return manager.adapter?.isEnabled == true
    }

    /** BLE permissions required to scan and connect. */
    private fun requiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // Before API 31, a BLE scan returns results only with fine location granted.
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    /** Granted when available, but their absence never blocks the session. */
    private fun optionalPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyArray()
    }
}
