package org.fenrevan.oxygram

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.fenrevan.oxygram.data.SampleLog
import org.fenrevan.oxygram.model.SessionMeta
import org.fenrevan.oxygram.model.UiState
import org.fenrevan.oxygram.stubs.Phone
import org.fenrevan.oxygram.stubs.StandInOximeter
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// Runs the whole app as a user meets it: MainActivity, its real service, Hub and link, on the
// stand-ins of stubs/ where a device or a system app is needed.
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val files: File get() = Phone.app.filesDir

    // Robolectric keeps Hub between tests of one sandbox; a test starts as a new process would.
    @Before
    fun newProcess() {
        for ((name, value) in listOf("directory" to null, "link" to null, "announcedFull" to false, "meta" to SessionMeta())) {
            Hub::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        (Hub::class.java.getDeclaredField("log").apply { isAccessible = true }.get(null) as SampleLog).clear()
        Hub.ui.value = UiState()
        Hub.samples.value = emptyList()
        Phone.services.clear()
    }

    @After
    fun stop() {
        Phone.services.forEach { it.destroy() }
        settle()
    }

    fun launch(bluetooth: Boolean = true, allowed: Boolean = true, vararg inRange: StandInOximeter) {
        Phone.bluetooth(bluetooth)
        if (allowed) Phone.allowPermissions()
        Phone.installDownloads()
        inRange.forEach { it.bringInRange(Phone.adapter) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        Phone.startRequestedServices()
        settle()
    }

    fun activity(): MainActivity {
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        return a
    }

    /** Moves the clock on by [ms], letting the main and the link's threads run their work in order. */
    fun settle(ms: Long = 0) {
        var left = ms
        do {
            val step = minOf(left, 250L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            repeat(3) {
                ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                    // A closed link's thread may be quitting; only live ones are waited for.
                    .forEach { runCatching { shadowOf(it).idle() } }
                shadowOf(Looper.getMainLooper()).idle()
            }
            left -= step
        } while (left > 0)
        compose.waitForIdle()
    }

    fun tap(text: String) {
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
        settle()
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun sees(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it, substring = true).onFirst().assertExists() }

    fun gone(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()

    /** Opens the app with [device] in range and lets it stream for [seconds]. */
    fun <T : StandInOximeter> streamFrom(device: T, seconds: Long = 4): T {
        launch(inRange = arrayOf<StandInOximeter>(device))
        stream(device, seconds)
        return device
    }

    /** Scans, picks [device] and lets it stream for [seconds]. */
    fun stream(device: StandInOximeter, seconds: Long = 4) {
        tap("Scan for oximeters")
        tap(device.name)
        settle(seconds * 1000)
    }

    /** A session saved by an earlier run: millis, oxygen, heart rate, battery. */
    fun savedSession(vararg rows: String) {
        File(files, "session.csv").writeText("millis,spo2,heart_rate,battery\n" + rows.joinToString("\n", postfix = "\n"))
    }
}
