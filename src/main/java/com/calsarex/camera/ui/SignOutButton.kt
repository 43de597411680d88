/*
 * Draws a bold, error-colored button that closes the force-sign-out prompt and then has the view
 * model sign out and delete the local queue. A flag picks which of two fixed labels it shows.
 */
package com.calsarex.camera.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ui.theme.Es

@Composable
internal fun SignOutButton(vm: MainViewModel, showForceSignOut: MutableState<Boolean>, useSignOutLabel: Boolean) {
    TextButton(onClick = { signOutAndDeleteQueue(vm, showForceSignOut) }) {
        Text(
            text = if (useSignOutLabel) "\u0c24\u0c4a\u0c32\u0c17\u0c3f\u0c02\u0c1a\u0c3f SIGN OUT" else "DELETE AND SIGN OUT",
            color = Es.error,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Clears the prompt flag before the view model call, so the dialog closes however that call ends.
 */
private fun signOutAndDeleteQueue(vm: MainViewModel, showForceSignOut: MutableState<Boolean>) {
    showForceSignOut.value = false
    vm.signOutAndDeleteLocalQueue()
}
