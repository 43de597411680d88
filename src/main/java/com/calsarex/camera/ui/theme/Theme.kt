/*
 * Builds the app's Material 3 look and applies it to a block of UI. A light color scheme, two
 * variable-font families and a full type scale are set up once as top-level values, then handed to
 * MaterialTheme by CalsaRexTheme. Fraunces carries the display, headline and titleLarge styles.
 * Hanken carries the smaller title, body and label styles and is also made the default font for
 * any text inside the theme.
 */
package com.calsarex.camera.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calsarex.camera.R

/**
 * Only a light scheme exists. Roles not set here keep the lightColorScheme defaults, and text on
 * primary, secondary and error is white.
 */
private val CalsaRexColors: ColorScheme = lightColorScheme(
    primary = Es.gold,
    onPrimary = Color.White,
    secondary = Es.violet,
    onSecondary = Color.White,
    background = Es.bgBase,
    onBackground = Es.textPrimary,
    surface = Es.bgSurface,
    onSurface = Es.textPrimary,
    error = Es.error,
    onError = Color.White,
)

/**
 * Both entries use the same variable font file. Each pins the weight axis to its FontWeight value
 * (600 or 700) and sets optical size "opsz" to 36.
 */
val Fraunces = FontFamily(
    Font(
        R.font.fraunces_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(600), FontVariation.Setting("opsz", 36f),
        ),
    ),
    Font(
        R.font.fraunces_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(700), FontVariation.Setting("opsz", 36f),
        ),
    ),
)

/**
 * Four weights come from one variable file, with the axis value equal to the FontWeight number,
 * for example Medium gives 500.
 */
val Hanken = FontFamily(
    Font(R.font.hanken_grotesk_variable, FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.hanken_grotesk_variable, FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.hanken_grotesk_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.hanken_grotesk_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * titleLarge at 26sp is larger than every headline size. bodyMedium alone sets a color, so text
 * using it shows textSecondary unless a color is passed.
 */
private val CalsaRexType = Typography(
    displayLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 34.sp),
    displayMedium = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 30.sp),
    displaySmall = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 27.sp),
    headlineLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 26.sp),
    headlineMedium = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 25.sp),
    headlineSmall = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 24.sp),
    titleLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 26.sp),
    titleMedium = TextStyle(fontFamily = Hanken, fontWeight = FontWeight.SemiBold, fontSize = 18.sp),
    titleSmall = TextStyle(fontFamily = Hanken, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
    bodyLarge = TextStyle(fontFamily = Hanken, fontSize = 16.sp),
    bodyMedium = TextStyle(fontFamily = Hanken, fontSize = 14.sp, color = Es.textSecondary),
    bodySmall = TextStyle(fontFamily = Hanken, fontSize = 12.sp),
    labelLarge = TextStyle(fontFamily = Hanken, fontWeight = FontWeight.Bold, fontSize = 14.sp),
    labelMedium = TextStyle(fontFamily = Hanken, fontWeight = FontWeight.Medium, fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = Hanken, fontWeight = FontWeight.Medium, fontSize = 11.sp),
)

@Composable
fun CalsaRexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CalsaRexColors, typography = CalsaRexType) {
        // This sits inside MaterialTheme so it replaces the bodyLarge default that MaterialTheme
        // provides. Plain Text then gets Hanken but not bodyLarge's 16sp size.
        CompositionLocalProvider(LocalTextStyle provides TextStyle(fontFamily = Hanken)) { content() }
    }
}
