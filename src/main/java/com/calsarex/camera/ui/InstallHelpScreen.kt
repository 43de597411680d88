/*
 * Lists install guides as cards. The card chosen for Build.MANUFACTURER comes first and is
 * highlighted in gold, then every other guide from InstallHelp.all follows in that list's order.
 * Language comes from currentLang() and picks both the screen strings and each guide's note.
 */
package com.calsarex.camera.ui

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.InstallGuide
import com.calsarex.camera.util.InstallHelp

/**
 * How to let this phone install an app update downloaded outside a store: the guide for this
 * phone's maker first, then the others, in the chosen language.
 */
@Composable
fun InstallHelpScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val lang = currentLang()
    val s = appStrings(lang)
    // The maker's guide is looked up once per composition from the manufacturer string the system
    // reports.
    val mine = InstallHelp.forManufacturer(Build.MANUFACTURER)

    ScreenColumn(modifier) {
        TitleRow(s.installHelpTitle, s.doneBtn, onBack)
        Spacer(Modifier.height(8.dp))
        Text(s.installHelpIntro, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(14.dp))
        GuideCard(mine, lang, highlighted = true)
        Spacer(Modifier.height(18.dp))
        Text(s.installHelpOthers, color = Es.textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Drops the guide already shown above by equality, so it doesn't appear twice. If
        // forManufacturer returns something not found in all, every guide is listed here as well.
        InstallHelp.all.filter { it != mine }.forEach { guide ->
            Spacer(Modifier.height(10.dp))
            GuideCard(guide, lang, highlighted = false)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The title gets " · osLabel" only when osLabel is non-empty. Only "te" selects the Telugu note,
 * and any other code gets English.
 */
@Composable
private fun GuideCard(guide: InstallGuide, lang: String, highlighted: Boolean) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                guide.label + if (guide.osLabel.isNotEmpty()) " · ${guide.osLabel}" else "",
                color = if (highlighted) Es.gold else Es.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (lang == "te") guide.noteTe else guide.noteEn,
                color = Es.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        }
    }
}
