/*
 * Checks that appStrings returns the Telugu set only for the exact code "te". Every other code
 * tried returns English, including uppercase, a regional tag and the empty string.
 */
package com.calsarex.camera.ui

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageChoiceTest {
    @Test
    fun onlyExactTeSelectsTelugu() {
        assertSame(AppStrings.TE, appStrings("te"))
        for (code in listOf("en", "", "TE", "te-IN", "fr")) {
            assertSame(code, AppStrings.EN, appStrings(code))
        }
    }
}
