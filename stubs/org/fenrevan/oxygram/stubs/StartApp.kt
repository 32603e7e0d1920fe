// Launcher: starts OxyGram under Robolectric, its host here, as a user meets it (Bluetooth on,
// permissions allowed, the three stand-in oximeters in range) and prints the texts its screen shows.
// The README's start command runs it.
package org.fenrevan.oxygram.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.fenrevan.oxygram.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Phone.bluetooth(true)
        Phone.allowPermissions()
        Phone.installDownloads()
        listOf(OxyOximeter(), OxyIIOximeter(), Pc60Oximeter()).forEach { it.bringInRange(Phone.adapter) }
        ActivityScenario.launch(MainActivity::class.java)
        Phone.startRequestedServices()
        compose.waitForIdle()
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
