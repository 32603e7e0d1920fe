package org.fenrevan.oxygram.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.fenrevan.oxygram.data.SessionStatsMath
import org.fenrevan.oxygram.model.Sample

// One chart, one shared time axis, up to two metric series.
// Oxygen and heart rate are each scaled to their own range and share the plot area.
@Composable
fun DualChart(
    samples: List<Sample>,
    showOxygen: Boolean,
    showHeart: Boolean,
    modifier: Modifier = Modifier,
) {
    // paints are remembered so they aren't allocated on every draw
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mute.toArgb()
            textAlign = Paint.Align.RIGHT
        }
    }
    val labelPaintLeft = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mute.toArgb()
            textAlign = Paint.Align.LEFT
        }
    }
    val timePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mute.toArgb()
            textAlign = Paint.Align.CENTER
        }
    }

    Canvas(
        modifier = modifier.fillMaxWidth().height(220.dp)
    ) {
        val padL = 36.dp.toPx()
        // reserve space for the right-side labels only when heart rate is shown there
        val padR = if (showOxygen && showHeart) 36.dp.toPx() else 8.dp.toPx()
        val padT = 10.dp.toPx()
        val padB = 22.dp.toPx()
        val tpx = 11.dp.toPx()
        labelPaint.textSize = tpx
        labelPaintLeft.textSize = tpx
        timePaint.textSize = tpx
        val right = size.width - padR
        val bottom = size.height - padB
        val w = (right - padL).coerceAtLeast(1f)
        val h = (bottom - padT).coerceAtLeast(1f)

        if (samples.size < 2) {
            // The end of this block sets timePaint's alignment to LEFT and then RIGHT, so it has
            // to be set back to CENTER here or the message would be drawn off-centre.
            timePaint.textAlign = Paint.Align.CENTER
            drawContext.canvas.nativeCanvas.drawText(
                when {
                    samples.isEmpty() -> "The chart fills in as readings arrive"
                    else -> "One reading so far"
                },
                padL + w / 2f, padT + h / 2f, timePaint
            )
            return@Canvas
        }

        val data = SessionStatsMath.decimate(samples, 800)
        // Thinning keeps up to two readings of each bucket of ceil(n / 400), so two kept points
        // can stand up to two buckets less one reading apart; each of those steps may take 5 s.
        val maxGap = 5_000L * if (data.size < samples.size) 2 * ((samples.size + 399) / 400) - 1 else 1
        val t0 = data.first().epochMillis
        val t1 = data.last().epochMillis
        // Coerced to at least 1 ms so xOf never divides by zero when the first and last timestamps
        // are equal.
        val span = (t1 - t0).coerceAtLeast(1L)

        // oxygen range: floor stays at 85 unless data goes lower, then it sits
        // 2 points below the lowest reading (never under 50). Top is always 100.
        val spo2Min = if (showOxygen) {
            val dataMin = data.minOf { it.spo2 }
            // Example: a lowest reading of 80 gives a floor of 78, and a lowest reading of 40
            // gives 50. The floor never exceeds 85, so the oxygen range is at least 15 points.
            if (dataMin < 85) (dataMin - 2).coerceAtLeast(50).toFloat() else 85f
        } else 85f
        val spo2Max = 100f

        val hrAll = data.map { it.heartRate }
        val hrMin = (hrAll.min() - 5).coerceAtLeast(30).toFloat()
        // Keeps the heart range at least 20 wide, so yHeart never divides by zero. Example: every
        // reading at 60 gives 55..75.
        val hrMax = (hrAll.max() + 5).toFloat().coerceAtLeast(hrMin + 20f)

        // Maps t0 to padL and t1 to right.
        fun xOf(t: Long) = padL + ((t - t0).toFloat() / span) * w
        fun yOxygen(v: Float): Float {
            // Values outside the range are clamped to the plot edges instead of being drawn
            // outside them.
            val f = ((v - spo2Min) / (spo2Max - spo2Min)).coerceIn(0f, 1f)
            return bottom - f * h
        }
        fun yHeart(v: Float): Float {
            val f = ((v - hrMin) / (hrMax - hrMin)).coerceIn(0f, 1f)
            return bottom - f * h
        }

        // grid
        val grid = Color(0xFF234650)
        // Five lines split the plot into four equal bands, with lines on both the top and bottom
        // edges.
        repeat(5) { i ->
            val y = padT + h * i / 4f
            drawLine(grid, Offset(padL, y), Offset(right, y), strokeWidth = 1f)
        }

        // guide line at 90%
        if (showOxygen) {
            val threshold = 90f
            val ty = yOxygen(threshold)
            if (ty in padT..bottom) {
                drawLine(
                    mint.copy(alpha = 0.35f),
                    Offset(padL, ty), Offset(right, ty),
                    strokeWidth = 1.5f
                )
            }
        }

        // labels — oxygen on the left, heart rate on the right. When only heart rate
        // is active it gets the left labels.
        if (showOxygen) {
            listOf(spo2Min.toInt(), 90, 100).distinct().sorted().forEach { v ->
                val ly = yOxygen(v.toFloat())
                // A label is skipped once it falls more than 4 px outside the plot area.
                if (ly < padT - 4f || ly > bottom + 4f) return@forEach
                // drawText's y is the baseline, so adding a third of the text size roughly centres
                // the digits on ly.
                drawContext.canvas.nativeCanvas.drawText(
                    "$v", padL - 6.dp.toPx(), ly + tpx / 3f, labelPaint
                )
            }
        }
        if (showHeart) {
            val rightPaint = if (showOxygen) labelPaintLeft else labelPaint
            val rightX = if (showOxygen) right + 6.dp.toPx() else padL - 6.dp.toPx()
            // The midpoint is truncated by toInt, so it may sit slightly below the true centre.
            listOf(hrMin.toInt(), ((hrMin + hrMax) / 2f).toInt(), hrMax.toInt()).forEach { v ->
                val ly = yHeart(v.toFloat())
                drawContext.canvas.nativeCanvas.drawText(
                    "$v", rightX, ly + tpx / 3f, rightPaint
                )
            }
        }

        // series
        if (showOxygen) strokeSeries(data, maxGap, mint, ::xOf) { yOxygen(it.spo2.toFloat()) }
        if (showHeart) strokeSeries(data, maxGap, coral, ::xOf) { yHeart(it.heartRate.toFloat()) }

        // time axis: start and end
        val timeFmt = DateTimeFormatter.ofPattern(if (span < 120_000) "HH:mm:ss" else "HH:mm")
        val zone = ZoneId.systemDefault()
        fun ts(t: Long): String = Instant.ofEpochMilli(t).atZone(zone).format(timeFmt)
        // left edge: start time
        drawContext.canvas.nativeCanvas.drawText(ts(t0), padL, size.height - 4.dp.toPx(), timePaint.apply { textAlign = Paint.Align.LEFT })
        // right edge: end time
        drawContext.canvas.nativeCanvas.drawText(ts(t1), right, size.height - 4.dp.toPx(), timePaint.apply { textAlign = Paint.Align.RIGHT })
    }
}

private fun DrawScope.strokeSeries(
    data: List<Sample>,
    maxGap: Long,
    color: Color,
    x: (Long) -> Float,
    y: (Sample) -> Float,
) {
    val path = Path()
    var started = false
    data.forEachIndexed { i, s ->
        val px = x(s.epochMillis)
        val py = y(s)
        // gap break: a jump over maxGap (5 s per reading step between kept points) means loss / reconnect
        val gap = i > 0 && (s.epochMillis - data[i - 1].epochMillis) > maxGap
        // The first point always starts with moveTo because gap is false when i is 0.
        if (!started || gap) {
            path.moveTo(px, py)
            started = true
        } else {
            path.lineTo(px, py)
        }
    }
    drawPath(
        path, color,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
