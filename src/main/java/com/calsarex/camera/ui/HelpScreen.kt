/*
 * Shows a scrollable help page whose text follows the current language, with three collapsible
 * guide cards and two buttons that hand control back to the caller. HelpScreen holds the only
 * state, the open topic, and passes each HelpCard just a Boolean and a toggle lambda, so the cards
 * stay stateless and the screen decides which one is expanded. An open HelpCard renders its step
 * pairs through Step, which draws a numbered badge beside a title and a body. Leaving the page is
 * left to the caller through onBack.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore

/**
 * Step-by-step "how to use" guide: three expandable cards with numbered steps,
 * plus buttons to reopen onboarding and the install help. Fully localized.
 */
@Composable
fun HelpScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOnboard: () -> Unit = {},
    onInstallHelp: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one store built from this context instead of creating a
    // new one each time.
    val langStore = remember { LangStore(context) }
    // Until the flow emits, LangStore.cached is used, so the first frame already has a language;
    // each later emission recomposes the screen.
    val lang by langStore.lang.collectAsState(initial = LangStore.cached)
    // Rebuilt from lang on every recomposition, so a language change relabels all text below.
    val s = appStrings(lang)

    // Which guide card is opened (null = none). Only one open at a time.
    var open by remember { mutableStateOf<HelpTopic?>(null) }

    // verticalScroll comes before padding, so the padding scrolls with the content; with a card
    // expanded the column can be taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandHeader(s.howToUse)
            // The weighted spacer takes all leftover width, pushing the done button to the right
            // edge whatever the header length.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onBack) {
                Text(s.doneBtn, color = Es.gold, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── The three send-photos guides as tappable cards, FTP first (only one
        // open at a time).
        HelpCard(
            "⚡",
            s.sendLiveTitle,
            open == HelpTopic.LIVE,
            s.helpFtpSteps,
        ) { open = if (open == HelpTopic.LIVE) null else HelpTopic.LIVE }

        Spacer(Modifier.height(12.dp))

        // Each toggle compares against its own topic: tapping this card while LIVE is open sets
        // AFTER, closing LIVE in the same step, and tapping it again sets null. This card shows
        // the USB step list; the live card shows the FTP list and the phone card the start list.
        HelpCard(
            "🗂",
            s.sendAfterTitle,
            open == HelpTopic.AFTER,
            s.helpUsbSteps,
        ) { open = if (open == HelpTopic.AFTER) null else HelpTopic.AFTER }

        Spacer(Modifier.height(12.dp))

        HelpCard(
            "📱",
            s.sendPhoneTitle,
            open == HelpTopic.PHONE,
            s.helpStartSteps,
        ) { open = if (open == HelpTopic.PHONE) null else HelpTopic.PHONE }

        Spacer(Modifier.height(22.dp))
        // Both buttons only forward to caller callbacks; with the default empty lambdas a tap does
        // nothing.
        GhostButton(s.obTitle, onOnboard, Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        GhostButton(s.installHelpTitle, onInstallHelp, Modifier.fillMaxWidth())

        Spacer(Modifier.height(16.dp))
    }
}

// ─── building blocks ──────────────────────────────────

/** A tappable guide card. Collapsed it shows just a title row + a chevron;
 *  tapped open it expands its numbered steps (at most four) below; tapped
 *  again it folds up. Which card is open is controlled by the caller. */
@Composable
private fun HelpCard(
    emoji: String,
    title: String,
    open: Boolean,
    steps: List<Pair<String, String>>,
    onClick: () -> Unit,
) {
    // The clickable wraps the whole card, so a tap anywhere, including on the expanded steps,
    // calls onClick and folds an open card back up.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clearAndSetSemantics with an empty block drops the emoji from the accessibility
                // tree, so screen readers announce only the title.
                Text(
                    text = emoji,
                    fontSize = 26.sp,
                    modifier = Modifier.clearAndSetSemantics { },
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the title the remaining row width so it wraps, keeping the
                // chevron pinned at the right.
                Text(
                    text = title,
                    color = Es.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = if (open) "⌃" else "⌄",
                    color = Es.gold,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (open) {
                Spacer(Modifier.height(14.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // A list of six pairs shows steps 1 to 4 and drops the rest; an empty list
                    // leaves only the spacer under the title. The index is zero-based, hence i + 1
                    // for the badge.
                    steps.take(4).forEachIndexed { i, step ->
                        Step(i + 1, step.first, step.second)
                    }
                }
            }
        }
    }
}

/** One numbered instruction step (used inside an expanded help card). */
@Composable
private fun Step(n: Int, title: String, body: String) {
    // Top alignment keeps the badge level with the title line when the body wraps.
    Row(verticalAlignment = Alignment.Top) {
        // Numbered gold badge.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Es.gold.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // n is printed as is inside the 30dp circle; coming from HelpCard it runs from 1 to at
            // most 4.
            Text(
                "$n",
                color = Es.gold,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width after the badge and spacer, so long text
        // wraps instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = Es.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // This small gap separates title from body; spacing between whole steps comes from the
            // parent's spacedBy(14.dp).
            Spacer(Modifier.height(2.dp))
            Text(
                body,
                color = Es.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        }
    }
}
