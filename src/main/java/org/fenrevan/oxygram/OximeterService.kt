/*
 * Creates the oximeter link and passes each callback it makes on to Hub: state changes, samples,
 * successful clock syncs and device details. onCreate opens Hub's storage under filesDir before
 * building the link, then hands the link to Hub and records whether the adapter is on. onDestroy
 * closes the link and clears Hub's reference. Streaming start and stop are posted to the main
 * looper, where the service either enters the foreground with a low-importance notification or
 * leaves it and removes that notification.
 */
package org.fenrevan.oxygram

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import org.fenrevan.oxygram.ble.OximeterLink
import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.UiState

// Owns the oximeter link and joins it to [Hub]; runs in the foreground while readings stream, so
// recording goes on after the activity stops.
class OximeterService : Service() {

    /**
     * Set in onCreate and read in onDestroy, which Android only calls after onCreate.
     */
    private lateinit var link: OximeterLink
    private val main = Handler(Looper.getMainLooper())

    // The link calls from its io thread; Hub marshals onto the main thread itself.
    private val host = object : OximeterLink.Host {
        override fun onState(block: (UiState) -> UiState) = Hub.update(block)
        override fun onSample(sample: Sample) = Hub.addSample(sample)
        // A false result is dropped, so a failed sync never clears a flag that was set earlier.
        override fun onClockSynced(synced: Boolean) {
            if (synced) Hub.markClockSynced()
        }
        override fun onStreaming(active: Boolean) {
            main.post { if (active) goForeground() else ServiceCompat.stopForeground(this@OximeterService, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        }
        override fun onMeta(name: String, address: String, protocol: String) = Hub.rememberDevice(name, address, protocol)
    }

    override fun onCreate() {
        super.onCreate()
        Hub.open(filesDir)
        link = OximeterLink(this, host)
        Hub.setLink(link)
        // A missing adapter gives null, which the == true comparison turns into false.
        val on = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.isEnabled == true
        Hub.update { it.copy(bluetoothOn = on) }
    }

    // The activity binds only to keep the service alive.
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        link.close()
        Hub.setLink(null)
        super.onDestroy()
    }

    private fun goForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id does nothing, so repeating this on
        // each stream start still leaves one channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Oximeter readings", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_oxy)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Recording oxygen and heart rate")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    companion object {
        private const val CHANNEL = "readings"
        private const val NOTIFICATION_ID = 1
    }
}
