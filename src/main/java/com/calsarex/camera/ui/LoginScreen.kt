/*
 * The screen reads loginBusy and loginError from the view model and keeps the typed email and
 * password in saveable local state. The sign-in buttons send those values back to the view model.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ui.theme.Es

/**
 * Sign-in: email and password, or Google through a Custom Tab. The view model checks the fields
 * and words the error; this screen shows it under the fields and clears it as soon as either field
 * is edited.
 */
@Composable
fun LoginScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lang = currentLang()
    val s = appStrings(lang)

    // Both flows belong to the view model, so a sign-in in progress and its error survive this
    // screen being recomposed.
    val busy by vm.loginBusy.collectAsState()
    val error by vm.loginError.collectAsState()
    // rememberSaveable keeps what was typed across rotation and recreation. The fields start
    // empty.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(size = 56)
        Spacer(Modifier.height(16.dp))
        ScreenTitle(s.signInTitle)
        Spacer(Modifier.height(6.dp))
        Text(s.signInSubtitle, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(24.dp))

        // Every keystroke also clears the error, so a stale message never sits under corrected
        // input. Both fields lock while busy.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; vm.clearLoginError() },
            label = { Text(s.emailLabel) },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; vm.clearLoginError() },
            label = { Text(s.passwordLabel) },
            singleLine = true,
            enabled = !busy,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The Spacer is inside the let, so the gap appears only together with a message.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = Es.error, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(18.dp))

        // While a sign-in runs the button gives way to a spinner, so it can't be sent twice.
        if (busy) {
            // Shown in place of both buttons, so neither the password nor the Google sign-in can
            // start while one runs.
            CircularProgressIndicator(color = Es.gold)
        } else {
            // Sends the fields exactly as typed, with no trimming or checks here. Empty values go
            // through too.
            GoldButton(s.signIn, { vm.signInWithPassword(email, password) }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // Hands the composition's Context to the view model for the Google path.
            GhostButton(s.signInWithGoogle, { vm.signIn(context) }, Modifier.fillMaxWidth())
        }
    }
}
