package com.calsarex.camera

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsFirstScreen() {
        // The splash has no text; it gives way to the sign-in screen, or to the events of a session
        // that an earlier test in this process left signed in.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Lifecycle.State.RESUMED, rule.activity.lifecycle.currentState)
    }
}
