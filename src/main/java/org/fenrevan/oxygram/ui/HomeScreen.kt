/*
 * Draws the single scrolling home screen of the oximeter app with Jetpack Compose. It collects the
 * shared UI state and sample list from Hub as Compose state and hands plain values from them to a
 * stack of cards: connection, live readings, chart, session stats and CSV export. Data flows one
 * way: the cards read UiState and samples, and user actions go out through the callbacks passed
 * into OxyGramScreen. The exceptions are dismissing the banner and toggling the device filter,
 * which write straight back through Hub.update. The chart window, the series toggles and the erase
 * confirmation are local remembered state, so they last only while these composables stay in the
 * composition.
 */
package org.fenrevan.oxygram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.fenrevan.oxygram.Hub
import org.fenrevan.oxygram.data.SessionStatsMath
import org.fenrevan.oxygram.model.Finger
import org.fenrevan.oxygram.model.FoundDevice
import org.fenrevan.oxygram.model.Phase
import org.fenrevan.oxygram.model.ProtocolKind
import org.fenrevan.oxygram.model.Sample
import org.fenrevan.oxygram.model.UiState

/**
 * Root composable; every button action is handed to the caller's lambdas, so the scanning,
 * connecting, clock, export and erase work happens outside this screen.
 */
@Composable
fun OxyGramScreen(
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onConnect: (String) -> Unit,
    onDisconnect: () -> Unit,
    onSetClock: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onOpenSite: () -> Unit,
) {
    // Collecting both flows at the root means any Hub change recomposes from here, and the
    // children receive plain values rather than flows.
    val ui by Hub.ui.collectAsState()
    val samples by Hub.samples.collectAsState()

    OxyTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ink)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                "OxyGram",
                color = fog,
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Sam Carter · Carter Media",
                color = mute,
                fontSize = 14.sp,
            )
            TextButton(onClick = onOpenSite, modifier = Modifier.padding(0.dp)) {
                Text("carter.example", color = mint, fontSize = 14.sp)
            }

            // The banner shows only while UiState.message is non-null; dismissing copies the
            // current state with only message cleared, so the other fields are untouched.
            ui.message?.let { message ->
                Banner(
                    text = message,
                    error = ui.messageIsError,
                    onDismiss = { Hub.update { current -> current.copy(message = null) } },
                )
            }

            ConnectionCard(
                ui = ui,
                onScan = onScan,
                onStopScan = onStopScan,
                onEnableBluetooth = onEnableBluetooth,
                onConnect = onConnect,
                onDisconnect = onDisconnect,
                onSetClock = onSetClock,
            )

            LiveCard(ui)

            // streaming chooses the chart's time anchor: the wall clock while live, the newest
            // sample otherwise.
            ChartCard(samples = samples, streaming = ui.phase == Phase.STREAMING)

            StatsCard(samples)

            // All three export actions are disabled on an empty sample list, so onShare, onSave
            // and onClear cannot be triggered from here with nothing stored.
            ExportCard(
                enabled = samples.isNotEmpty(),
                onShare = onShare,
                onSave = onSave,
                onClear = onClear,
            )

            Text(
                "OxyGram shows the oxygen % and heart rate reported by your oximeter. It is not a medical device and is not for diagnosis or treatment.",
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            )
            Text(
                "OxyGram by Sam Carter of Carter Media · carter.example",
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }
    }
}

/**
 * Error banners swap both the background and the text colour; the same Dismiss action serves both
 * kinds.
 */
@Composable
private fun Banner(text: String, error: Boolean, onDismiss: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = if (error) Color(0xFF3A2424) else paperBright),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text, color = if (error) coral else fog, fontSize = 14.sp)
            TextButton(onClick = onDismiss) { Text("Dismiss", color = mint) }
        }
    }
}

/**
 * Shows the connection status, optional device details, one primary action chosen from the state,
 * the scan results and, while streaming, the clock controls.
 */
@Composable
private fun ConnectionCard(
    ui: UiState,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onConnect: (String) -> Unit,
    onDisconnect: () -> Unit,
    onSetClock: () -> Unit,
) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ui.status, color = fog, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // The spinner runs during a scan or while a connection is being set up, not once
            // streaming.
            if (ui.scanning || ui.phase == Phase.CONNECTING) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .height(18.dp)
                        .width(18.dp),
                    strokeWidth = 2.dp,
                    color = mint,
                )
            }
        }
        // Each detail line is emitted only when its field is non-null, so absent data takes no
        // space.
        ui.protocolLabel?.let {
            Text(it, color = mint, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        ui.detailLine?.let {
            Text(it, color = mute, fontSize = 13.sp)
        }
        ui.deviceTime?.let {
            Text("Oximeter clock $it", color = mute, fontSize = 13.sp)
        }
        ui.liveBattery?.let {
            Text("Battery $it%", color = mute, fontSize = 13.sp)
        }

        Spacer(Modifier.height(12.dp))
        // Branch order sets priority: Bluetooth off wins over everything, then an active or
        // pending connection, then a running scan. For example, with Bluetooth off and scanning
        // true, only Turn on Bluetooth is offered.
        when {
            !ui.bluetoothOn -> Button(
                onClick = onEnableBluetooth,
                modifier = Modifier.fillMaxWidth(),
                colors = mintButton(),
            ) { Text("Turn on Bluetooth") }

            ui.phase == Phase.STREAMING || ui.phase == Phase.CONNECTING -> OutlinedButton(
                onClick = onDisconnect,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Disconnect") }

            ui.scanning -> OutlinedButton(
                onClick = onStopScan,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Stop scan") }

            else -> Button(
                onClick = onScan,
                modifier = Modifier.fillMaxWidth(),
                colors = mintButton(),
            ) { Text("Scan for oximeters") }
        }

        // Devices of kind UNKNOWN are hidden unless the user asked to see all; three found devices
        // with one UNKNOWN show two rows by default.
        val visible = if (ui.showAllDevices) ui.devices else ui.devices.filter { it.kind != ProtocolKind.UNKNOWN }
        // The list is hidden during streaming, so no second connection can be started from it
        // mid-session; it stays visible while CONNECTING.
        if (ui.phase != Phase.STREAMING && visible.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            visible.forEach { device ->
                DeviceRow(device = device, onClick = { onConnect(device.address) })
            }
        }
        // The toggle appears only when there is something to hide, and it flips showAllDevices in
        // Hub, so the choice is shared state rather than local.
        if (ui.devices.any { it.kind == ProtocolKind.UNKNOWN }) {
            TextButton(onClick = { Hub.update { it.copy(showAllDevices = !it.showAllDevices) } }) {
                Text(
                    if (ui.showAllDevices) "Hide devices that are not oximeters" else "Show all nearby devices",
                    color = mint,
                )
            }
        }

        // Clock controls appear only with a live link; canSetClock decides between the write
        // button and an explanation.
        if (ui.phase == Phase.STREAMING) {
            Spacer(Modifier.height(8.dp))
            if (ui.canSetClock) {
                Button(
                    onClick = onSetClock,
                    modifier = Modifier.fillMaxWidth(),
                    colors = mintButton(),
                ) { Text("Sync phone clock to oximeter") }
                Text(
                    "Writes this phone's current date and time onto the oximeter.",
                    color = mute,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                Text(
                    "This fingertip model does not accept a clock command. Saved rows use the phone's date and time.",
                    color = mute,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * One tappable row per found device; the caller binds the device address into onClick, and rssi is
 * shown as received with a dBm suffix.
 */
@Composable
private fun DeviceRow(device: FoundDevice, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(device.name, color = fog)
            Text(
                "${device.kind.label} · ${device.rssi} dBm",
                color = mute,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Latest readings, with a dash in place of a missing oxygen or heart rate value and a finger and
 * freshness line underneath.
 */
@Composable
private fun LiveCard(ui: UiState) {
    SectionCard {
        Text("Live", color = mute, fontSize = 13.sp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Vital(
                label = "Oxygen",
                value = ui.liveSpo2?.toString() ?: "—",
                unit = "%",
                color = mint,
                modifier = Modifier.weight(1f),
            )
            Vital(
                label = "Heart rate",
                value = ui.liveHr?.toString() ?: "—",
                unit = "bpm",
                color = coral,
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            fingerLine(ui),
            color = mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * A large value with a smaller unit bottom-aligned beside it, both in the caller's colour.
 */
@Composable
private fun Vital(label: String, value: String, unit: String, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = mute, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                value,
                color = color,
                fontSize = 48.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                unit,
                color = color,
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
            )
        }
    }
}

/**
 * Holds the chart's view settings locally and cuts samples down to the chosen time window before
 * passing them to DualChart.
 */
@Composable
private fun ChartCard(samples: List<Sample>, streaming: Boolean) {
    // Milliseconds; 0 means the whole session (no rolling window)
    var windowMs by remember { mutableLongStateOf(10 * 60_000L) }
    var showOxygen by remember { mutableStateOf(true) }
    var showHeart by remember { mutableStateOf(true) }

    // Recomputed only when samples, the window or streaming change, so the live cutoff is read
    // from the clock at that moment. Example: a saved session whose newest sample is at 1,000,000
    // ms with the 2 min window gives cutoff 880,000 and keeps samples at 880,000 or later.
    val shown = remember(samples, windowMs, streaming) {
        // An All window or an empty list skips filtering; the empty check also keeps last() from
        // throwing on an empty list.
        if (windowMs == 0L || samples.isEmpty()) {
            samples
        } else {
            // Anchor on "now" while live, on the newest sample for a saved session
            val reference = if (streaming) System.currentTimeMillis() else samples.last().epochMillis
            val cutoff = reference - windowMs
            samples.filter { it.epochMillis >= cutoff }
        }
    }

    SectionCard {
        Text("Chart", color = fog, fontSize = 16.sp)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The guard lets a series turn off only while the other is on, so at least one line
            // stays drawn: with oxygen already off, tapping heart rate does nothing.
            FilterChip(
                selected = showOxygen,
                onClick = { if (!showOxygen || showHeart) showOxygen = !showOxygen },
                label = { Text("Oxygen %") },
            )
            FilterChip(
                selected = showHeart,
                onClick = { if (!showHeart || showOxygen) showHeart = !showHeart },
                label = { Text("Heart rate") },
            )
        }
        // Chip values are milliseconds, 120,000 for 2 minutes up to 3,600,000 for 1 hour; a chip
        // counts as selected by exact equality with windowMs.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WindowChip("2 min", windowMs == 120_000L) { windowMs = 120_000L }
            WindowChip("10 min", windowMs == 600_000L) { windowMs = 600_000L }
            WindowChip("1 hour", windowMs == 3_600_000L) { windowMs = 3_600_000L }
            WindowChip("All", windowMs == 0L) { windowMs = 0L }
        }

        DualChart(
            samples = shown,
            showOxygen = showOxygen,
            showHeart = showHeart,
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            LegendDot(mint)
            Text(
                "Oxygen %",
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, end = 12.dp),
            )
            LegendDot(coral)
            Text(
                "Heart rate",
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        Text(
            "The faint line marks 90% oxygen.",
            color = mute,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun WindowChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * An 8 dp square with 4 dp corners, which makes a circle in the series colour.
 */
@Composable
private fun LegendDot(color: Color) {
    Spacer(
        modifier = Modifier
            .height(8.dp)
            .width(8.dp)
            .background(color, RoundedCornerShape(4.dp)),
    )
}

/**
 * Stats are recomputed only when the samples key changes, not on every recomposition.
 */
@Composable
private fun StatsCard(samples: List<Sample>) {
    val stats = remember(samples) { SessionStatsMath.of(samples) }
    SectionCard {
        Text("Session", color = fog, fontSize = 16.sp)
        // A count of 0 is treated as no data, and no other stats field is read in that case.
        if (stats.count == 0) {
            Text(
                "No saved readings yet.",
                color = mute,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        } else {
            Text(
                "${stats.count} readings · ${SessionStatsMath.formatDuration(stats.durationMillis)}",
                color = fog,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Averages go through fmt to be rounded and to handle null; min and max are
            // interpolated as they are.
            Text(
                "Oxygen avg ${fmt(stats.spo2Avg)}% · min ${stats.spo2Min}% · max ${stats.spo2Max}%",
                color = mint,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                "Heart rate avg ${fmt(stats.hrAvg)} · min ${stats.hrMin} · max ${stats.hrMax} bpm",
                color = coral,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Share and download go straight to the callbacks, while erase needs two taps.
 */
@Composable
private fun ExportCard(enabled: Boolean, onShare: () -> Unit, onSave: () -> Unit, onClear: () -> Unit) {
    // Confirms an erase before destroying everything.
    val confirmClear = remember { mutableStateOf(false) }
    SectionCard {
        Text("CSV", color = fog, fontSize = 16.sp)
        Text(
            "Download or share oxygen % and heart rate.",
            color = mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        )
        Button(
            onClick = onShare,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = mintButton(),
        ) { Text("Share CSV") }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onSave,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = mintButton(),
        ) { Text("Download CSV") }
        Spacer(Modifier.height(8.dp))
        // The first tap only arms the confirmation and relabels the button; the second disarms it
        // and calls onClear. Nothing else resets the flag, so an armed button stays armed until it
        // is tapped again.
        OutlinedButton(
            onClick = {
                if (confirmClear.value) {
                    confirmClear.value = false
                    onClear()
                } else {
                    confirmClear.value = true
                }
            },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (confirmClear.value) "Really erase?" else "Erase stored readings") }
    }
}

/**
 * Shared card frame; its 12 dp top padding is what spaces consecutive cards apart.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = paper),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/**
 * Shared colours for the filled buttons on this screen.
 */
@Composable
private fun mintButton(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = mint, contentColor = Color(0xFF042018))

/**
 * Joins the finger state with the age of the last live reading; it is plain code, so the age is
 * only refreshed when LiveCard recomposes.
 */
private fun fingerLine(ui: UiState): String {
    val age = ui.liveAt?.let { at ->
        val seconds = ((System.currentTimeMillis() - at) / 1000).coerceAtLeast(0)
        // Examples: 1,500 ms gives 1 s and "just now"; 45,000 ms gives "45s ago"; 125,000 ms gives
        // 125 s and "2m ago", since integer division drops the remaining seconds.
        if (seconds < 2) "just now" else if (seconds < 60) "${seconds}s ago" else "${seconds / 60}m ago"
    }
    // Used as an expression, this when must cover every Finger value; UNKNOWN reads differently
    // while streaming, where it means no reading has arrived yet.
    val state = when (ui.finger) {
        Finger.ON -> "Finger detected"
        Finger.OFF -> "No finger"
        Finger.CALIBRATING -> "Calibrating"
        Finger.UNKNOWN -> if (ui.phase == Phase.STREAMING) "Waiting for a reading" else "Not connected"
    }
    // With no liveAt only the state shows, such as "Not connected"; otherwise it reads like
    // "Finger detected · 12s ago".
    return if (age == null) state else "$state · $age"
}

/**
 * Rounds to a whole number with %.0f, so 97.6 becomes 98, and shows a dash for null; String.format
 * without a Locale uses the device's default locale.
 */
private fun fmt(value: Double?): String =
    if (value == null) "—" else String.format("%.0f", value)
