package org.fenrevan.oxygram.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Screen background, the same as the system bars.
val ink = Color(0xFF0E1A1F)
// Cards, a step lighter than the background.
val paper = Color(0xFF162A31)
// The information banner, lighter again.
val paperBright = Color(0xFF223C45)
// Main and secondary text.
val fog = Color(0xFFE6F0F2)
val mute = Color(0xFF8AA3AB)
// Oxygen, accent and filled buttons; heart rate and error text.
val mint = Color(0xFF4FD1A5)
val coral = Color(0xFFFF8A7A)

@Composable
fun OxyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = mint,
            onPrimary = Color(0xFF042018),
            secondary = mint,
            secondaryContainer = paperBright,
            onSecondaryContainer = fog,
            background = ink,
            onBackground = fog,
            surface = paper,
            onSurface = fog,
            surfaceVariant = paperBright,
            onSurfaceVariant = mute,
            outline = mute,
            error = coral,
        ),
        content = content,
    )
}
