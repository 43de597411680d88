/*
 * Checks how the app identifies a camera: CameraModelRegistry matches model names and aliases, and
 * CameraCapabilities combines the USB vendor id, the device name and the PTP DeviceInfo. The first
 * test feeds spelled-out, abbreviated and blank names to the registry. The second checks the order
 * in which identify trusts its inputs, then how observing updates brand, name and the events flag
 * from a DeviceInfo.
 */
package com.calsarex.camera.ptp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCapabilityLookupTest {

    @Test
    fun registryMatchesNormalizedNamesPreferringExactThenLongestAlias() {
        // Case, spacing and brand prefixes are normalised away; a Mark II name picks the R6 II
        // over the shorter R6 alias.
        assertEquals("A7 IV", CameraModelRegistry.find("ilce 7m4")?.model)
        assertEquals("R6 II", CameraModelRegistry.find("Canon EOS R6 Mark II")?.model)
        assertEquals("R6", CameraModelRegistry.find("EOS R6")?.model)
        assertEquals(CameraWifiProtocol.PTP_IP, CameraModelRegistry.find("NIKON Z 8")?.wifiProtocol)
        // A name of only spaces and dashes matches nothing, and no official site is listed for
        // Sony.
        assertNull(CameraModelRegistry.find(" -- "))
        assertNull(CameraModelRegistry.officialSiteFor(CameraBrand.SONY))
    }

    @Test
    fun capabilityComesFromVendorIdThenNameAndIsRefinedByDeviceInfo() {
        // The vendor id decides the brand even when the name says Canon; with an unknown id the
        // name is used, and with neither the brand is UNKNOWN.
        assertEquals(CameraBrand.NIKON, CameraCapabilities.identify(0x04B0, "Canon EOS").brand)
        assertEquals(CameraBrand.PANASONIC, CameraCapabilities.identify(0x1234, "LUMIX G9").brand)
        assertEquals(CameraBrand.UNKNOWN, CameraCapabilities.identify(null, null).brand)
        assertNull(CameraCapabilities.pinFor("Some camera"))

        // The DeviceInfo names the maker and model and lists one supported event.
        val info = PtpDeviceInfo("Nikon Corporation", "Z 8", "1.0", emptySet(), setOf(0x4002))
        val refined = CameraCapabilities.UNKNOWN.observing(info)
        assertEquals(CameraBrand.NIKON, refined.brand)
        assertEquals("Z 8", refined.displayName)
        // Starting from UNKNOWN, the brand, display name and events flag all come from the
        // DeviceInfo.
        assertTrue(refined.reliableEvents)
        // A known brand stays; an events list without ObjectAdded makes events untrusted.
        val sony = CameraCapabilities.fromDeviceName("Sony").observing(info.copy(eventsSupported = setOf(0xC201)))
        assertEquals(CameraBrand.SONY, sony.brand)
        assertFalse(sony.reliableEvents)
        // An empty events list keeps the table's flag.
        assertTrue(CameraCapabilities.fromDeviceName("nikon").observing(info.copy(eventsSupported = emptySet())).reliableEvents)
    }
}
