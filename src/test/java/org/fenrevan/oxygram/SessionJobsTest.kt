/*
 * Works on sessions loaded from session.csv or recorded live. It checks the chart's window and
 * series chips, the pixels the chart draws, the summary line, sharing and downloading the CSV, the
 * two-step erase, reloading after a restart, and the site link with its fallback banner.
 */
package org.fenrevan.oxygram

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.os.Build
import android.os.Environment
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.abs
import org.fenrevan.oxygram.stubs.OxyOximeter
import org.fenrevan.oxygram.stubs.Phone
import org.fenrevan.oxygram.ui.coral
import org.fenrevan.oxygram.ui.mint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

// Jobs 12 to 17, 19 and 20: the chart, the summary, the CSV, erasing, restarting, the site link and
// banners.
class SessionJobsTest : AppHarness() {
    /**
     * Three readings a minute apart, the middle one without battery. Oxygen 98, 96, 94 averages
     * 96, and heart rate 60, 70, 80 averages 70, over 2m 0s, as sessionSummary expects.
     */
    private val threeReadings = arrayOf("1700000000000,98,60,90", "1700000060000,96,70,", "1700000120000,94,80,88")

    /**
     * Requiring a selectable node keeps the match off plain text, such as the summary's Heart rate
     * line.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable())

    @Test
    fun chartWindowsAndSeries() {
        savedSession(*threeReadings)
        launch()
        chip("10 min").assertIsSelected()
        for (window in listOf("2 min", "1 hour", "All")) {
            tap(window)
            chip(window).assertIsSelected()
            chip("10 min").assertIsNotSelected()
        }
        tapChip("Oxygen %")
        chip("Oxygen %").assertIsNotSelected()
        // The last series shown stays on.
        tapChip("Heart rate")
        chip("Heart rate").assertIsSelected()
        tapChip("Oxygen %")
        tapChip("Heart rate")
        chip("Oxygen %").assertIsSelected()
        chip("Heart rate").assertIsNotSelected()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun longSessionDrawsUnbrokenLines() {
        // 50 minutes at a reading a second, with a 10 minute break halfway.
        val start = 1_700_000_000_000L
        // Rows 0 to 1499 keep their time, and the rest move 600,000 ms later, so the times jump
        // from 1,499 s to 2,100 s.
        savedSession(*Array(3000) { i -> "${start + i * 1000L + if (i < 1500) 0 else 600_000L},96,60," })
        launch()
        tap("All")
        compose.onNodeWithText("3000 readings", substring = true).performScrollTo()
        // The plot is taken to start below the All chip and to run 220 dp down.
        val top = chip("All").fetchSemanticsNode().boundsInRoot.bottom.toInt()
        val root = activity().window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(image))
        for (color in listOf(mint, coral)) {
            // The row through the flat line holds one stroke each side of the break.
            val plotRows = top until top + with(compose.density) { 220.dp.roundToPx() }
            // The row with the most pixels in the series color stands for the flat line.
            val row = plotRows.map { runs(image, it, color.toArgb()) }.maxBy { it.sum() }
            // A run wider than an eighth of the image counts as a stroke; a line bridging the gap
            // would join the two into one.
            assertEquals(2, row.count { it > image.width / 8 })
        }
    }

    /**
     * Returns the lengths of horizontal runs of pixels whose summed RGB difference from the color
     * is under 60. A miss after a run opens a new zero entry, so the list may end in 0.
     */
    private fun runs(image: Bitmap, y: Int, color: Int): List<Int> {
        val runs = mutableListOf(0)
        for (x in 0 until image.width) {
            val p = image.getPixel(x, y)
            val near = abs(Color.red(p) - Color.red(color)) + abs(Color.green(p) - Color.green(color)) +
                abs(Color.blue(p) - Color.blue(color)) < 60
            if (near) runs[runs.lastIndex]++ else if (runs.last() > 0) runs += 0
        }
        return runs
    }

    private fun tapChip(label: String) {
        // Unlike tap, which takes the first node with the text, this targets the selectable chip.
        chip(label).performScrollTo().performClick()
        settle()
    }

    @Test
    fun sessionSummary() {
        savedSession(*threeReadings)
        launch()
        sees("3 readings · 2m 0s", "Oxygen avg 96% · min 94% · max 98%", "Heart rate avg 70 · min 60 · max 80 bpm")
    }

    @Test
    fun shareCsv() {
        savedSession(*threeReadings)
        launch()
        tap("Share CSV")
        // The share goes through a chooser that wraps a text/csv send, whose stream URI uses the
        // app's file provider authority.
        val chooser = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("org.fenrevan.oxygram.files", uri.authority)
        // The provider's file sits under cacheDir/csv and is named by the URI's last segment.
        val csv = File(File(Phone.app.cacheDir, "csv"), uri.lastPathSegment!!).readLines()
        assertTrue(csv.contains("time,oxygen_percent,heart_rate_bpm,battery_percent"))
        // The pattern allows an empty battery field, so all three rows match.
        assertEquals(3, csv.count { Regex("^\\d{4}-.*,\\d+,\\d+,\\d*$").matches(it) })
    }

    @Test
    fun emptySessionSharesAndSavesNothing() {
        launch()
        for (label in listOf("Share CSV", "Download CSV", "Erase stored readings")) {
            compose.onNodeWithText(label).assertIsNotEnabled()
        }
    }

    @Test
    fun downloadCsv() {
        savedSession(*threeReadings)
        launch()
        tap("Download CSV")
        // The file name is read from Hub's message because its digit groups change from run to
        // run.
        val name = Regex("Saved (OxyGram-\\d{8}-\\d{6}\\.csv) to Downloads\\.").find(Hub.ui.value.message!!)!!.groupValues[1]
        sees("Saved $name to Downloads.")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
        assertTrue(file.readText().endsWith("94,80,88\n"))
        Phone.app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst()
            // An IS_PENDING of 0 means the Downloads entry was published rather than left pending.
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)))
        }
    }

    @Test
    fun downloadOnAndroid9AsksForStorageAlone() {
        savedSession(*threeReadings)
        launch(allowed = false)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to API 28 and restored in finally, so later tests see the real value even
        // if this one fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            tap("Download CSV")
            val asked = shadowOf(activity()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            shadowOf(Phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            settle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        sees("to Downloads.")
    }

    @Test
    fun eraseTheSession() {
        savedSession(*threeReadings)
        File(files, "session-meta.txt").writeText("device=O2Ring 2201\naddress=C0:11\nprotocol=Wellue Oxy\nclockSynced=true\n")
        launch()
        // The first tap only asks Really erase?, and the three readings stay until it is
        // confirmed.
        tap("Erase stored readings")
        sees("3 readings")
        tap("Really erase?")
        sees("Session cleared.", "No saved readings yet.", "Erase stored readings")
        assertTrue(File(files, "session.csv").readLines().none { it.startsWith("17") })
        // Erasing keeps the device, address and protocol but resets clockSynced to false.
        assertEquals("device=O2Ring 2201\naddress=C0:11\nprotocol=Wellue Oxy\nclockSynced=false\n", File(files, "session-meta.txt").readText())
    }

    @Test
    fun sessionSurvivesRestart() {
        streamFrom(OxyOximeter())
        val count = Hub.samples.value.size
        // Closing the activity, destroying the service and resetting Hub's fields act like a new
        // process, so the readings and meta must come back from the files.
        scenario.close()
        Phone.services.forEach { it.destroy() }
        settle()
        newProcess()

        launch()
        sees("$count readings")
        assertEquals(count, Hub.samples.value.size)
        assertEquals("O2Ring 2201", Hub.meta.deviceName)
        assertEquals("Wellue Oxy", Hub.meta.protocol)
    }

    @Test
    fun openTheMakersSite() {
        launch()
        tap("carter.example")
        val view = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://vendor.example", view.dataString)
    }

    @Test
    fun siteWithoutBrowserShowsBannerThatDismisses() {
        launch()
        // With activity checking on, starting an intent that nothing resolves fails, which makes
        // the app show its banner instead.
        shadowOf(Phone.app).checkActivities(true)
        tap("carter.example")
        sees("Open vendor.example in a browser.")
        tap("Dismiss")
        gone("Open vendor.example in a browser.")
        gone("Dismiss")
    }
}
