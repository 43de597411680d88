/*
 * Lists the photographer's events from vm.events, which carries the events, a loading flag and an
 * error text; each row is drawn by EventItem and gets the whole list, its index and the view
 * model. The header holds the title, help, and a menu whose only item opens the sign-out dialog.
 * The body shows a spinner, a message with a retry, or the list, chosen in that order. The
 * sign-out dialog is drawn after the column and is driven by showForceSignOut, which its buttons
 * share.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.launch

/**
 * The photographer's events, each with this phone's upload counts; tapping one opens its home.
 * The header holds How to use, the language switch and the sign-out menu.
 */
@Composable
fun EventListScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lang = currentLang()
    val s = appStrings(lang)
    val scope = rememberCoroutineScope()

    val ui = vm.events.collectAsState()
    val events = ui.value.events
    // Menu and dialog visibility are local to this screen and are reset to closed when it is
    // composed anew.
    var menuOpen by remember { mutableStateOf(false) }
    val showForceSignOut = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title takes what the buttons leave, so a narrow screen keeps the menu reachable.
            Box(Modifier.weight(1f)) { BrandHeader(s.eventsTitle) }
            TextButton(onClick = vm::openHelp) { HowToUseLabel(s) }
            Box {
                TextButton(onClick = { menuOpen = true }) {
                    Text("⋮", color = Es.textSecondary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                // Choosing the item closes the menu first and then raises the dialog, so the two
                // never show together.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Row { MenuSignOutLabel(s) } },
                        onClick = { menuOpen = false; showForceSignOut.value = true },
                    )
                }
            }
        }
        // The language is saved in a coroutine of this screen's scope, with a new LangStore made
        // on each tap.
        LanguageToggle(lang, { code -> scope.launch(block = SetLangAction(LangStore(context), code)) })
        Spacer(Modifier.height(12.dp))

        val error = ui.value.error
        // The spinner shows only while loading with nothing to list, so a reload keeps the list in
        // view. An error replaces the list even when events are held, and its text takes the place
        // of the empty message.
        when {
            ui.value.loading && events.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Es.gold)
            }
            error != null || events.isEmpty() -> Column(Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
                Text(
                    error ?: s.eventsEmpty,
                    color = if (error != null) Es.error else Es.textSecondary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(12.dp))
                GhostButton(s.tryAgain, vm::loadEvents, Modifier.fillMaxWidth())
            }
            else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Rows are keyed by event id, so a reload that reorders events keeps each row's
                // state; every row has the same null content type.
                items(
                    count = events.size,
                    key = eventItemKey({ it.id }, events),
                    contentType = eventItemContentType({ null }, events),
                ) { i -> EventItem(i, events, s, vm, ui) }
            }
        }
    }

    // Signing out keeps queued photos on the phone for the next sign-in; the red button deletes
    // them as well.
    if (showForceSignOut.value) {
        // Tapping outside only closes the dialog. The gold button closes it before signing out,
        // and the red and cancel buttons get the same visibility state to close it themselves.
        AlertDialog(
            onDismissRequest = { showForceSignOut.value = false },
            title = { Text(s.signOut, color = Es.textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text(s.signOutBody, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp) },
            confirmButton = {
                TextButton(onClick = { showForceSignOut.value = false; vm.signOut() }) {
                    Text(s.signOut, color = Es.gold, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Row {
                    CancelButton(showForceSignOut, s)
                    // This button is told whether the chosen language is te.
                    SignOutButton(vm, showForceSignOut, lang == "te")
                }
            },
            containerColor = Es.bgRaised,
        )
    }
}
