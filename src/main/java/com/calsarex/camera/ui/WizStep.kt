/*
 * Lists the wizard's pages as a closed set of singleton steps plus one indexed FTP guide step, so
 * a when over WizStep can be exhaustive.
 */
package com.calsarex.camera.ui

internal sealed class WizStep {
    object Safety : WizStep()
    object Connect : WizStep()
    object UsbBrand : WizStep()
    object Usb1 : WizStep()
    object Usb2 : WizStep()
    object Wifi1 : WizStep()
    object Wifi2 : WizStep()
    object Wifi3 : WizStep()
    object Intent : WizStep()
    object FtpNetYes : WizStep()
    object FtpBrand : WizStep()
    /** One FTP guide page, selected by [index]. */
    data class FtpGuideStep(val index: Int) : WizStep()
    object FtpNetNo : WizStep()
    object FtpVenue : WizStep()
    object FtpTest : WizStep()
    object Model : WizStep()
    object Ready : WizStep()
}
