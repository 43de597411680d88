package com.calsarex.camera.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

/**
 * One wizard page: title, body and a single call to action. It does not scroll by itself; the
 * wizard's column around it does.
 */
@Composable
fun StepScreen(title: String, body: String, cta: String, onNext: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(16.dp))
        ScreenTitle(title)
        Spacer(Modifier.height(12.dp))
        // Bodies such as WizardStrings.safetyBody use "\n\n" as paragraph breaks; Text keeps them.
        Text(body, color = Es.textSecondary, fontSize = 16.sp, lineHeight = 23.sp)
        Spacer(Modifier.height(24.dp))
        GoldButton(cta, onNext, Modifier.fillMaxWidth())
    }
}
