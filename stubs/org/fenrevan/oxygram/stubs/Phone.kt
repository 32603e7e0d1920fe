// Stand-in: the phone around the app under Robolectric. It does the system's and the user's part
// that Robolectric leaves out: the Bluetooth switch, allowing the app's permissions, the Downloads
// provider, and creating the services the app starts.
package org.fenrevan.oxygram.stubs

import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter get() = (app.getSystemService(Application.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Services created for the app, newest last. */
    val services = mutableListOf<ServiceController<out Service>>()

    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** Allows every permission the manifest asks for, as a user who said yes before. */
    fun allowPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
    }

    fun installDownloads() = Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)

    /** Starts each service the app asked for since the last call, creating it once, as Android would. */
    fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = services.firstOrNull { it.get().javaClass.name == intent.component!!.className }
            if (running != null) {
                running.withIntent(intent).startCommand(0, services.size + 1)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
        }
    }
}
