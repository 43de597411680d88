package com.calsarex.camera.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.calsarex.camera.ui.theme.Es
import kotlin.math.abs
import kotlin.math.sin

/**
 * Animated diagram of the three channels: camera → phone → cloud.
 *
 *  - USB:         a cable joins camera and phone; photos travel through the phone to the cloud.
 *  - Auto-send:   Wi-Fi arcs from camera to phone; the phone passes the photos on to the cloud.
 *  - Camera Wi-Fi: a dotted link from camera to phone; photos move from the phone to the cloud.
 *
 * Drawn on a single Canvas.
 */
@Composable
fun ConnectionFlowDiagram(
    kind: FlowKind,
    contentDescription: String,
    modifier: Modifier = Modifier,
    play: Boolean = true,
) {
    val transition = rememberInfiniteTransition(label = "flow")
    // 0f..1f of one cycle's time; with play=false it stands still.
    val t = if (play) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(CYCLE_MS, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "t",
        ).value
    } else {
        // With play off, this one frame is held. It puts the photos at phases 0.62, 0.953 and
        // 0.287, so the arrival flash is visible too.
        0.62f
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2.6f)
            .semantics { this.contentDescription = contentDescription },
    ) {
        val w = size.width
        val h = size.height
        val camera = Offset(w * 0.14f, h * 0.52f)
        val phone = Offset(w * 0.5f, h * 0.5f)
        val cloud = Offset(w * 0.86f, h * 0.38f)
        // Every shape scales from this. With aspect 2.6, w=260 gives h=100 and unit=42.
        val unit = h * 0.42f

        // 1) Each channel's link visual.
        when (kind) {
            // Links are drawn before the devices so the camera and phone bodies cover the link
            // ends.
            FlowKind.USB -> drawCable(camera, phone, unit)
            FlowKind.AUTO_SEND -> drawWifiArcs(camera, phone, unit, t)
            FlowKind.CAMERA_WIFI -> drawDashedLink(camera, phone, unit, t)
        }

        // 2) The devices, drawn from geometry.
        drawCamera(camera, unit)
        drawPhone(phone, unit, showGrid = kind == FlowKind.CAMERA_WIFI, phase = t)
        drawCloud(cloud, unit)

        // 3) Photos in motion: three photos at different phases per cycle.
        for (i in 0 until PHOTO_COUNT) {
            // Each photo is offset by i/3 of a cycle, so the three stay evenly spaced. Since t <
            // 1, the sum stays below 2 and one modulo wraps it: t=0.8, i=2 gives 1.467, which
            // becomes 0.467.
            val phase = (t + i / PHOTO_COUNT.toFloat()) % 1f
            when (kind) {
                FlowKind.CAMERA_WIFI -> {
                    // In camera Wi-Fi mode a photo shows only from the phone to the cloud
                    // (after phase 0.4).
                    if (phase > 0.4f) {
                        // Maps phase 0.4..1 onto 0..1 for the phone→cloud leg. Phase 0.7 gives
                        // 0.5, the top of the arc.
                        val local = (phase - 0.4f) / 0.6f
                        // The remapped value is passed as the fade phase, so the photo fades in at
                        // the phone rather than popping in.
                        drawTravellingPhoto(lerpArc(phone, cloud, local, h * 0.28f), unit, local)
                    }
                }
                else -> {
                    // Path: camera → phone (time 0–0.5) → cloud (0.5–1.0).
                    val pos = if (phase < 0.5f) {
                        lerpArc(camera, phone, phase / 0.5f, h * 0.1f)
                    } else {
                        lerpArc(phone, cloud, (phase - 0.5f) / 0.5f, h * 0.28f)
                    }
                    // The whole-cycle phase drives the fade, so the photo fades only at the camera
                    // start and at the cloud. It stays opaque through the phone handoff.
                    drawTravellingPhoto(pos, unit, phase)
                }
            }
            // A small flash of successful arrival at the cloud.
            if (phase > 0.92f) {
                // Runs 0..1 over the last 8% of the cycle. The ring grows from 0.5u to 1u while
                // alpha drops from 0.5 to 0.
                val flash = (phase - 0.92f) / 0.08f
                drawCircle(
                    color = Es.success.copy(alpha = (1f - flash) * 0.5f),
                    radius = (flash * 0.5f + 0.5f) * unit,
                    center = cloud,
                    style = Stroke(width = unit * 0.06f),
                )
            }
        }

        // Drawn last so the check stays on top of the photos and the flash.
        drawCheck(cloud, unit)
    }
}

/* ——— Geometry ——— */

private fun DrawScope.drawCamera(c: Offset, u: Float) {
    val bodyW = u * 1.5f
    val bodyH = u * 1.0f
    val body = Offset(c.x - bodyW / 2, c.y - bodyH / 2)
    val radius = u * 0.16f
    // Body.
    drawRoundRect(
        color = Es.textPrimary,
        topLeft = body,
        size = Size(bodyW, bodyH),
        cornerRadius = CornerRadius(radius, radius),
    )
    // The raised top.
    drawRoundRect(
        color = Es.textPrimary,
        topLeft = Offset(c.x - u * 0.35f, body.y - u * 0.16f),
        size = Size(u * 0.7f, u * 0.3f),
        cornerRadius = CornerRadius(u * 0.08f),
    )
    // Lens.
    drawCircle(Es.bgBase, radius = u * 0.3f, center = c)
    drawCircle(Es.textPrimary, radius = u * 0.18f, center = c)
    drawCircle(Es.bgBase.copy(alpha = 0.35f), radius = u * 0.07f, center = c + Offset(u * 0.06f, -u * 0.06f))
}

private fun DrawScope.drawPhone(c: Offset, u: Float, showGrid: Boolean, phase: Float) {
    val w = u * 0.78f
    val h = u * 1.4f
    val body = Offset(c.x - w / 2, c.y - h / 2)
    val radius = u * 0.18f
    drawRoundRect(
        color = Es.textPrimary,
        topLeft = body,
        size = Size(w, h),
        cornerRadius = CornerRadius(radius, radius),
    )
    // The screen inside.
    val inset = u * 0.1f
    val screen = Size(w * 0.82f, h * 0.86f)
    drawRoundRect(
        color = Es.bgBase,
        topLeft = Offset(c.x - screen.width / 2, c.y - screen.height / 2),
        size = screen,
        cornerRadius = CornerRadius(inset, inset),
    )

    if (showGrid) {
        // In camera Wi-Fi mode the screen shows a 2×2 photo grid.
        val tile = screen.width * 0.36f
        val gap = screen.width * 0.09f
        // The grid is 2·tile+gap wide, so stepping back tile+gap/2 centres it on the phone.
        val topLeft = Offset(c.x - tile - gap / 2, c.y - tile - gap / 2)
        for (row in 0 until 2) {
            for (col in 0 until 2) {
                // Only the top-right tile is filled. The pulsing ring below is centred on that
                // tile.
                val filled = row == 0 && col == 1
                val color = if (filled) Es.gold else Es.bgRaised
                drawRoundRect(
                    color = color,
                    topLeft = topLeft + Offset(col * (tile + gap), row * (tile + gap)),
                    size = Size(tile, tile),
                    cornerRadius = CornerRadius(tile * 0.2f, tile * 0.2f),
                )
            }
        }
        // A gold ring pulses around the top-right tile.
        val flash = (phase * 2f) % 1f
        // (phase·2)%1 pulses twice per cycle. The ring shows only in the first half of each pulse,
        // with alpha falling from 0.6 to 0.
        if (flash < 0.5f) {
            val a = (1f - flash / 0.5f) * 0.6f
            drawCircle(
                color = Es.gold.copy(alpha = a),
                radius = tile * (0.4f + flash),
                center = topLeft + Offset(tile + gap * 1 + tile / 2, tile / 2),
                style = Stroke(width = u * 0.05f),
            )
        }
    } else {
        // Otherwise the screen shows one gold icon bar.
        drawRoundRect(
            color = Es.goldLight.copy(alpha = 0.5f),
            topLeft = Offset(c.x - screen.width * 0.3f, c.y - screen.height * 0.05f),
            size = Size(screen.width * 0.6f, screen.height * 0.28f),
            cornerRadius = CornerRadius(u * 0.06f, u * 0.06f),
        )
    }
}

private fun DrawScope.drawCloud(c: Offset, u: Float) {
    val r = u * 0.52f
    val col = Es.bgRaised
    // Three circles and a rounded base.
    drawCircle(col, r, c + Offset(-r * 0.7f, r * 0.15f))
    drawCircle(col, r * 1.15f, c + Offset(0f, -r * 0.2f))
    drawCircle(col, r, c + Offset(r * 0.75f, r * 0.15f))
    drawRoundRect(
        color = col,
        topLeft = Offset(c.x - r * 1.4f, c.y),
        size = Size(r * 2.8f, r * 0.9f),
        cornerRadius = CornerRadius(r * 0.45f, r * 0.45f),
    )
}

private fun DrawScope.drawCheck(c: Offset, u: Float) {
    val d = u * 0.34f
    val path = Path().apply {
        moveTo(c.x - 0.6f * d, c.y + 0.05f * d)
        lineTo(c.x - 0.1f * d, c.y + 0.5f * d)
        lineTo(c.x + 0.7f * d, c.y - 0.4f * d)
    }
    drawPath(path, Es.success, style = Stroke(u * 0.12f, cap = StrokeCap.Round))
}

private fun DrawScope.drawCable(a: Offset, b: Offset, u: Float) {
    // The cable as one curved line from camera to phone.
    val path = Path().apply {
        // Starts at the camera body's right edge, which is bodyW/2 = 0.75u from centre.
        moveTo(a.x + u * 0.75f, a.y + u * 0.1f)
        quadraticBezierTo(
            (a.x + b.x) / 2f,
            a.y + u * 0.55f,
            b.x - u * 0.42f,
            b.y + u * 0.2f,
        )
    }
    drawPath(path, Es.textSecondary, style = Stroke(width = u * 0.09f, cap = StrokeCap.Round))
}

private fun DrawScope.drawWifiArcs(from: Offset, to: Offset, u: Float, phase: Float) {
    // Just right of the camera body's 0.75u half width.
    val origin = Offset(from.x + u * 0.8f, from.y - u * 0.1f)
    for (i in 1..3) {
        // Arcs advance 1.5 times per cycle and are staggered by 0.18. Alpha runs from 0.75 down to
        // 0.225 and never reaches zero.
        val local = ((phase * 1.5f) + i * 0.18f) % 1f
        val alpha = (1f - local * 0.7f) * 0.75f
        val arcR = u * 0.3f * i
        drawArc(
            color = Es.gold.copy(alpha = alpha),
            startAngle = -35f,
            sweepAngle = 70f,
            useCenter = false,
            topLeft = origin - Offset(arcR, arcR),
            size = Size(arcR * 2, arcR * 2),
            style = Stroke(width = u * 0.07f, cap = StrokeCap.Round),
        )
    }
}

private fun DrawScope.drawDashedLink(a: Offset, b: Offset, u: Float, phase: Float) {
    // A dotted line from camera to phone; the dots' opacity pulses with the phase.
    val start = Offset(a.x + u * 0.8f, a.y)
    // 0.45u is just outside the phone's half width of 0.39u.
    val end = Offset(b.x - u * 0.45f, b.y)
    val dots = 7
    for (i in 0 until dots) {
        // Dividing by dots−1 puts the first dot at start and the last exactly at end.
        val t = i / (dots - 1f)
        // |sin(πx)| has period 1, so the pulse pattern repeats once per cycle and slides along the
        // dots as phase advances.
        val pulse = abs(sin((t + phase) * Math.PI)).toFloat()
        val alpha = 0.35f + 0.4f * pulse
        drawCircle(
            color = Es.textSecondary.copy(alpha = alpha),
            radius = u * 0.045f,
            center = Offset(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t),
        )
    }
}

private fun DrawScope.drawTravellingPhoto(c: Offset, u: Float, phase: Float) {
    // Fading at the start and end softens the cycle's seams.
    val alpha = when {
        // Fades in over the first 8% and out over the last 10%. coerceIn keeps alpha within 0..1.
        phase < 0.08f -> phase / 0.08f
        phase > 0.9f -> (1f - phase) / 0.1f
        else -> 1f
    }.coerceIn(0f, 1f)
    val s = u * 0.3f
    // A gold square stands for a "photo".
    drawRoundRect(
        color = Es.gold.copy(alpha = alpha),
        topLeft = c - Offset(s / 2, s / 2),
        size = Size(s, s),
        cornerRadius = CornerRadius(s * 0.25f, s * 0.25f),
    )
    // A small inner dot in the icon.
    drawCircle(Es.bgBase.copy(alpha = alpha * 0.9f), radius = s * 0.16f, center = c - Offset(s * 0.12f, s * 0.12f))
}

/** A parabolic arc between start and target; the point rises towards the middle. */
private fun lerpArc(a: Offset, b: Offset, t: Float, arc: Float): Offset {
    val raw = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    // 4·t·(1−t) is 0 at both ends and 1 at t=0.5, so the peak lift equals arc. It is subtracted
    // because screen y grows downward.
    val lift = (1f - t) * t * 4f * arc // 0 at the ends, highest in the middle
    return Offset(raw.x, raw.y - lift)
}

/**
 * Length of one t cycle. All phases are fractions of it.
 */
private const val CYCLE_MS = 2_600
/**
 * Also sets photo spacing, 1/PHOTO_COUNT of a cycle apart.
 */
private const val PHOTO_COUNT = 3
