/*
 * Draws a Camera, Phone and Cloud diagram on a Canvas, with a status line under it and, when a
 * problem is set, a tappable action chip. pipelineStateOf turns connection and upload flags into
 * one LinkState per segment and at most one PipelineProblem. PipelineStatus picks its text from
 * that state and passes the state, plus an endlessly looping phase value, to drawPipeline, which
 * places the three nodes and hands off to the link and node painters. All geometry scales from one
 * unit taken from the canvas height, and one color mapping is shared by links, the camera lens and
 * the cloud tick.
 */
package com.calsarex.camera.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsarex.camera.ui.theme.Es

/**
 * Length of one animation cycle in milliseconds; a busy marker crosses its whole link once per
 * cycle.
 */
private const val FLOW_MS = 1800

/**
 * Camera → Phone → Cloud. The state shows without reading text or touching the
 * screen; on an error it shows which link is broken and what to do.
 */
@Composable
fun PipelineStatus(
    state: PipelineState,
    strings: AppStrings,
    modifier: Modifier = Modifier,
    onProblemClick: (PipelineProblem) -> Unit = {},
) {
    val transition = rememberInfiniteTransition(label = "pipeline")
    // flow climbs linearly from 0 to 1 and then jumps back to 0, a sawtooth; only BUSY links read
    // it.
    val flow by transition.animateFloat(
        0f, 1f, label = "flow",
        animationSpec = infiniteRepeatable(tween(FLOW_MS, easing = LinearEasing), RepeatMode.Restart),
    )

    // A problem always wins; otherwise any busy link shows the flowing text before camera
    // readiness is checked. For example, camera READY with cloud BUSY gives pipelineFlowing, while
    // camera IDLE with cloud READY falls to pipelineIdle, because a ready cloud alone does not
    // count.
    val statusText = when (state.problem) {
        PipelineProblem.CAMERA_LOST -> strings.pipelineCameraLost
        PipelineProblem.NO_INTERNET -> strings.pipelineNoInternet
        null -> when {
            state.cameraLink == LinkState.BUSY || state.cloudLink == LinkState.BUSY -> strings.pipelineFlowing
            state.cameraLink == LinkState.READY -> strings.pipelineReady
            else -> strings.pipelineIdle
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // The same statusText is set as the content description, so a screen reader announces what
        // the drawing shows.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(86.dp)
                .semantics { contentDescription = statusText },
        ) { drawPipeline(state, flow) }

        Spacer(Modifier.height(8.dp))

        Text(
            text = statusText,
            color = if (state.problem != null) Es.error else Es.textSecondary,
            fontSize = 15.sp,
            fontWeight = if (state.problem != null) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 20.sp,
        )

        // Both this when and the one for statusText have no else branch, so a new PipelineProblem
        // value must get a label in each before the code compiles.
        state.problem?.let { problem ->
            Spacer(Modifier.height(10.dp))
            val label = when (problem) {
                PipelineProblem.CAMERA_LOST -> strings.reconnect
                PipelineProblem.NO_INTERNET -> strings.retryNow
            }
            // clip comes before background so the tint follows the rounded corners, and clickable
            // comes before padding so the padded area is tappable too; the 48dp minimum height
            // sets the touch target size.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Es.error.copy(alpha = 0.16f))
                    .clickable { onProblemClick(problem) }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Es.error, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * u is 40% of the height, so the 86dp canvas gives u = 34.4dp and midY = 43dp. The cloud sits
 * slightly higher, at 46% of the height.
 */
private fun DrawScope.drawPipeline(state: PipelineState, flow: Float) {
    val w = size.width
    val h = size.height
    val u = h * 0.4f
    val midY = h * 0.5f

    val camera = Offset(w * 0.13f, midY)
    val phone = Offset(w * 0.5f, midY)
    val cloud = Offset(w * 0.87f, h * 0.46f)

    // Links are painted before nodes, so the node shapes cover the line ends.
    drawLink(camera, phone, u, state.cameraLink, flow)
    drawLink(phone, cloud, u, state.cloudLink, flow)
    drawCameraNode(camera, u, state.cameraLink)
    drawPhoneNode(phone, u)
    drawCloudNode(cloud, u, state.cloudLink)
}

/**
 * Single state-to-color mapping, shared by link strokes, the camera lens dot and the cloud tick.
 */
private fun color(state: LinkState): Color = when (state) {
    LinkState.IDLE -> Es.textMuted
    LinkState.READY -> Es.success
    LinkState.BUSY -> Es.gold
    LinkState.BROKEN -> Es.error
}

/**
 * The body is muted only while IDLE. The bgBase circle cuts a lens hole into the larger rect, and
 * the smaller state-colored dot sits inside that hole.
 */
private fun DrawScope.drawCameraNode(center: Offset, u: Float, state: LinkState) {
    val body = if (state == LinkState.IDLE) Es.textMuted else Es.textPrimary
    drawRoundRect(body, Offset(center.x - u * 0.36f, center.y - u * 0.72f), Size(u * 0.72f, u * 0.30f), cornerRadius = CornerRadius(u * 0.08f))
    drawRoundRect(body, Offset(center.x - u * 0.80f, center.y - u * 0.50f), Size(u * 1.60f, u * 1.05f), cornerRadius = CornerRadius(u * 0.16f))
    drawCircle(Es.bgBase, u * 0.30f, center)
    drawCircle(color(state), u * 0.18f, center)
}

/**
 * The phone has no state; the inset bgBase rect leaves only a rounded outline frame.
 */
private fun DrawScope.drawPhoneNode(center: Offset, u: Float) {
    drawRoundRect(Es.textPrimary, Offset(center.x - u * 0.40f, center.y - u * 0.72f), Size(u * 0.80f, u * 1.44f), cornerRadius = CornerRadius(u * 0.18f))
    drawRoundRect(Es.bgBase, Offset(center.x - u * 0.32f, center.y - u * 0.62f), Size(u * 0.64f, u * 1.24f), cornerRadius = CornerRadius(u * 0.10f))
}

/**
 * Three overlapping circles plus a rounded rect with a flat base make the cloud. The tick is drawn
 * only for READY or BUSY, so a BROKEN or IDLE cloud stays blank.
 */
private fun DrawScope.drawCloudNode(center: Offset, u: Float, state: LinkState) {
    val bubble = u * 0.5f
    val fill = Es.bgRaised
    drawCircle(fill, bubble, center + Offset(-bubble * 0.7f, bubble * 0.15f))
    drawCircle(fill, bubble * 1.15f, center + Offset(0f, -bubble * 0.2f))
    drawCircle(fill, bubble, center + Offset(bubble * 0.75f, bubble * 0.15f))
    drawRoundRect(fill, Offset(center.x - bubble * 1.4f, center.y), Size(bubble * 2.8f, bubble * 0.9f), cornerRadius = CornerRadius(bubble * 0.45f))
    if (state == LinkState.READY || state == LinkState.BUSY) {
        val s = u * 0.30f
        val tick = Path().apply {
            moveTo(center.x - s * 0.6f, center.y + s * 0.05f)
            lineTo(center.x - s * 0.1f, center.y + s * 0.5f)
            lineTo(center.x + s * 0.7f, center.y - s * 0.4f)
        }
        drawPath(tick, color(state), style = Stroke(width = u * 0.12f, cap = StrokeCap.Round))
    }
}

private fun DrawScope.drawLink(a: Offset, b: Offset, u: Float, state: LinkState, flow: Float) {
    val c = color(state)
    // y is the mean of both centers, so the phone-to-cloud link runs level between 0.5h and 0.46h.
    // Start and end are pulled in from the centers so the line begins past the camera body, which
    // is 0.8u wide on each side of its center.
    val y = (a.y + b.y) / 2f
    val start = Offset(a.x + u * 0.95f, y)
    val end = Offset(b.x - u * 0.62f, y)

    when (state) {
        // p = i / 7 runs from 0 to 1 inclusive, so the first and last of the 8 dots sit exactly on
        // start and end.
        LinkState.IDLE -> repeat(8) { i ->
            val p = i / (8 - 1f)
            drawCircle(c.copy(alpha = 0.5f), u * 0.05f, Offset(start.x + (end.x - start.x) * p, y))
        }
        LinkState.BROKEN -> {
            // The two strokes stop 0.18u either side of the midpoint, leaving a 0.36u gap that
            // holds an X spanning 0.32u.
            val gap = Offset((start.x + end.x) / 2f, y)
            val half = u * 0.18f
            drawLine(c, start, Offset(gap.x - half, y), u * 0.10f, StrokeCap.Round)
            drawLine(c, Offset(gap.x + half, y), end, u * 0.10f, StrokeCap.Round)
            val rx = u * 0.16f
            drawLine(c, Offset(gap.x - rx, y - rx), Offset(gap.x + rx, y + rx), u * 0.09f, StrokeCap.Round)
            drawLine(c, Offset(gap.x + rx, y - rx), Offset(gap.x - rx, y + rx), u * 0.09f, StrokeCap.Round)
        }
        else -> {
            // A faint track is drawn under both READY and BUSY links.
            drawLine(c.copy(alpha = 0.35f), start, end, u * 0.10f, StrokeCap.Round)
            if (state == LinkState.BUSY) {
                val dots = 3
                // Markers are phased a third apart and wrapped with % 1. At flow = 0.8 they sit at
                // 0.8, 0.133 and 0.467 along the link. Each 0.22u square is shifted back by half
                // its size so it stays centered on the line.
                repeat(dots) { i ->
                    val p = ((flow + i / dots.toFloat()) % 1f)
                    drawRoundRect(
                        c,
                        Offset(start.x + (end.x - start.x) * p - u * 0.22f / 2f, y - u * 0.22f / 2f),
                        Size(u * 0.22f, u * 0.22f),
                        cornerRadius = CornerRadius(u * 0.22f * 0.28f),
                    )
                }
            } else {
                // READY lays a solid, fully opaque stroke over the faint track.
                drawLine(c, start, end, u * 0.10f, StrokeCap.Round)
            }
        }
    }
}

/**
 * Builds the link states of both pipeline segments; a broken camera link takes
 * precedence over a broken cloud link when choosing the problem to show.
 */
fun pipelineStateOf(
    cameraConnected: Boolean,
    cameraLost: Boolean,
    cameraBusy: Boolean,
    online: Boolean,
    uploading: Boolean,
    uploadPending: Boolean,
): PipelineState {
    // A lost camera is BROKEN even if cameraConnected is still true; busy counts only while
    // connected.
    val cameraLink = when {
        cameraLost -> LinkState.BROKEN
        cameraConnected && cameraBusy -> LinkState.BUSY
        cameraConnected -> LinkState.READY
        else -> LinkState.IDLE
    }
    val cloudLink = when {
        // Offline counts as BROKEN only when an upload is pending or running. Offline with nothing
        // queued is IDLE, and online and uploading is BUSY.
        !online && (uploadPending || uploading) -> LinkState.BROKEN
        uploading -> LinkState.BUSY
        online -> LinkState.READY
        else -> LinkState.IDLE
    }
    // Only one problem is reported even when both links are broken, so the camera problem hides
    // the internet one until it clears.
    val problem = when {
        cameraLink == LinkState.BROKEN -> PipelineProblem.CAMERA_LOST
        cloudLink == LinkState.BROKEN -> PipelineProblem.NO_INTERNET
        else -> null
    }
    return PipelineState(cameraLink, cloudLink, problem)
}
