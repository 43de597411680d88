/*
 * Pins three utilities with fixed cases. LocalImagePolicy picks an action and a normalized MIME
 * type for a picked file. RawFormats classifies paths by extension and pairs files by a lowercased
 * base name. SettingsIntentTable lists, in order, the settings intents to try for a device maker
 * and target.
 */
package com.calsarex.camera.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    @Test
    fun localImagePolicyTrustsTheExtensionThenTheMime() {
        // The .JPG extension outweighs the conflicting "image/heic" type, and the normalized type
        // follows the extension.
        val jpeg = LocalImagePolicy.decide("IMG_1.JPG", "image/heic")
        assertEquals(LocalImagePolicy.Action.PASS_THROUGH to "image/jpeg", jpeg.action to jpeg.normalizedMime)
        // With no MIME type, the .heic extension alone selects transcoding.
        assertEquals(LocalImagePolicy.Action.TRANSCODE_JPEG, LocalImagePolicy.decide("a.heic", null).action)
        // A raw extension such as .NEF wins over a JPEG MIME type.
        assertEquals(LocalImagePolicy.Action.RAW_PREVIEW, LocalImagePolicy.decide("a.NEF", "image/jpeg").action)
        // A name with no known extension falls back to the MIME type, which is accepted in upper
        // case and returned lowercased.
        val byMime = LocalImagePolicy.decide("content-17", "IMAGE/PNG")
        assertEquals(LocalImagePolicy.Action.PASS_THROUGH to "image/png", byMime.action to byMime.normalizedMime)
        // With neither a known extension nor a MIME type, the result is REJECT with an empty type.
        val rejected = LocalImagePolicy.decide("notes.txt", null)
        assertEquals(LocalImagePolicy.Action.REJECT to "", rejected.action to rejected.normalizedMime)
        // Only the last extension is replaced, so the earlier dots stay. A name without an
        // extension gets .jpg appended, and PASS_THROUGH keeps the name as it is.
        assertEquals("a.b.jpg", LocalImagePolicy.outputName("a.b.heic", LocalImagePolicy.Action.TRANSCODE_JPEG))
        assertEquals("photo.jpg", LocalImagePolicy.outputName("photo", LocalImagePolicy.Action.RAW_PREVIEW))
        assertEquals("a.png", LocalImagePolicy.outputName("a.png", LocalImagePolicy.Action.PASS_THROUGH))
    }

    @Test
    fun rawFormatsClassifyByExtensionAndPairByBaseName() {
        assertTrue(RawFormats.isRaw("DCIM/IMG_0001.CR2"))
        assertFalse(RawFormats.isRaw("IMG_0001.JPG"))
        assertTrue(RawFormats.isJpeg("IMG_0001.JPG"))
        assertFalse(RawFormats.isJpeg("raw"))
        // The folders and extension are dropped and the rest lowercased, so IMG_0001.JPG pairs
        // with DCIM/IMG_0001.CR2. A name without an extension keeps its whole base.
        assertEquals("img_0001", RawFormats.baseName("DCIM/IMG_0001.CR2"))
        assertEquals(RawFormats.baseName("IMG_0001.JPG"), RawFormats.baseName("DCIM/IMG_0001.CR2"))
        assertEquals("img_0001", RawFormats.baseName("DCIM/IMG_0001"))
    }

    @Test
    fun settingsPagesGoFromTheMakersOwnToAndroidsGeneral() {
        val general = SettingsIntentSpec(action = "android.settings.SETTINGS")
        // The maker string is trimmed before lookup, and the general settings page closes the
        // list.
        assertEquals(
            listOf(
                SettingsIntentSpec(packageName = "com.android.settings", className = "com.android.settings.MiuiOtgSettingsActivity"),
                general,
            ),
            SettingsIntentTable.candidates(" Redmi ", SettingTarget.OTG),
        )
        // A maker with no entry gets only the general page.
        assertEquals(listOf(general), SettingsIntentTable.candidates("motorola", SettingTarget.OTG))
        val appDetails = SettingsIntentSpec(action = "android.settings.APPLICATION_DETAILS_SETTINGS", packageData = true)
        // For AUTOSTART, Samsung's battery-optimization page comes first, then app details with
        // package data, then general; a null maker drops the first entry.
        assertEquals(
            listOf(SettingsIntentSpec(action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), appDetails, general),
            SettingsIntentTable.candidates("samsung", SettingTarget.AUTOSTART),
        )
        assertEquals(listOf(appDetails, general), SettingsIntentTable.candidates(null, SettingTarget.AUTOSTART))
        // Hotspot tries tethering, then wireless, then general settings.
        assertEquals(
            listOf("android.settings.TETHER_SETTINGS", "android.settings.WIRELESS_SETTINGS", "android.settings.SETTINGS"),
            SettingsIntentTable.candidates("xiaomi", SettingTarget.HOTSPOT).map { it.action },
        )
    }
}
