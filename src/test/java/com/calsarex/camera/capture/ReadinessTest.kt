/*
 * Pins the readiness checklist and the USB diagnosis to fixed inputs. One all-good ReadinessInput
 * is the baseline, and each assertion copies it with one or two fields changed and reads the level
 * of a single check, so a failure points at the rule for that field. The USB test starts from a
 * working camera in the same way and breaks facts one at a time, showing which fact wins when
 * several are bad.
 */
package com.calsarex.camera.capture

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadinessTest {
    /**
     * Baseline where every check is OK: event chosen and live, online, FTP on and listening,
     * battery at 80, an empty buffer, no backlog, and the last confirmed upload 1,000 ms before
     * nowMs.
     */
    private val ready = ReadinessInput(
        eventSelected = true, eventLive = true, online = true, ftpOn = true, ftpListening = true,
        ftpHost = "192.168.43.1", browserConnected = false, batteryPct = 80, charging = false,
        spillCount = 0, spillMaxFiles = Int.MAX_VALUE, spillBytes = 0, spillMaxBytes = 1_000,
        notificationsGranted = true, waitingBacklog = 0, needsManualCount = 0,
        lastConfirmedUploadAtMs = 1_000, nowMs = 2_000,
    )

    /**
     * single throws if the id is missing or appears twice, so each lookup also checks that the
     * check appears exactly once.
     */
    private fun level(id: CheckId, input: ReadinessInput) = Readiness.evaluate(input).single { it.id == id }.level

    @Test
    fun checklistLevels() {
        // The checklist holds one entry per CheckId, in the enum's declared order.
        assertEquals(CheckId.entries.toList(), Readiness.evaluate(ready).map { it.id })
        assertEquals(ReadyLevel.OK, Readiness.overall(Readiness.evaluate(ready)))
        assertEquals(ReadyLevel.ACTION, level(CheckId.EVENT, ready.copy(eventSelected = false, eventLive = true)))
        assertEquals(ReadyLevel.ACTION, level(CheckId.SOURCE, ready.copy(ftpListening = false)))
        // FTP switched off is only a warning, while FTP switched on but not listening needs
        // action.
        assertEquals(ReadyLevel.WARN, level(CheckId.SOURCE, ready.copy(ftpOn = false)))
        // Battery at 19 needs action and at 49 warns, yet 5 while charging is OK, so charging
        // overrides the percentage.
        assertEquals(ReadyLevel.ACTION, level(CheckId.BATTERY, ready.copy(batteryPct = 19)))
        assertEquals(ReadyLevel.WARN, level(CheckId.BATTERY, ready.copy(batteryPct = 49)))
        assertEquals(ReadyLevel.OK, level(CheckId.BATTERY, ready.copy(batteryPct = 5, charging = true)))
        // 850 of 1,000 spill bytes warns, while 9 of 10 spill files already needs action.
        assertEquals(ReadyLevel.WARN, level(CheckId.BUFFER, ready.copy(spillBytes = 850)))
        assertEquals(ReadyLevel.ACTION, level(CheckId.BUFFER, ready.copy(spillCount = 9, spillMaxFiles = 10)))
        // A test photo exactly one window old already warns, so the window's end counts as stale.
        assertEquals(ReadyLevel.WARN, level(CheckId.TEST_PHOTO, ready.copy(nowMs = 1_000 + Readiness.TEST_PHOTO_WINDOW_MS)))
        assertEquals(ReadyLevel.ACTION, level(CheckId.USB_OTG, ready.copy(usbExpected = true, usbIssue = UsbIssue.WRONG_CAMERA_MODE)))
        // Several bad inputs at once: overall reports the worst level among the checks.
        val worst = ready.copy(online = false, needsManualCount = 2)
        assertEquals(ReadyLevel.ACTION, Readiness.overall(Readiness.evaluate(worst)))
    }

    @Test
    fun usbDiagnosisTakesTheFirstProblem() {
        val camera = UsbFacts(
            hostFeature = true, attachedDeviceCount = 1, imagingDeviceFound = true,
            phoneChargingOverUsb = false, permissionGranted = true, claimFailed = false,
        )
        assertEquals(UsbIssue.READY, UsbDiagnosis.diagnose(camera))
        // No host hardware wins over a failed claim, and a failed claim wins over denied
        // permission.
        assertEquals(UsbIssue.NO_HOST_HARDWARE, UsbDiagnosis.diagnose(camera.copy(hostFeature = false, claimFailed = true)))
        assertEquals(UsbIssue.CLAIM_FAILED, UsbDiagnosis.diagnose(camera.copy(claimFailed = true, permissionGranted = false)))
        assertEquals(UsbIssue.PERMISSION_DENIED, UsbDiagnosis.diagnose(camera.copy(permissionGranted = false)))
        // Permission not yet known (null) is not treated as denied.
        assertEquals(UsbIssue.READY, UsbDiagnosis.diagnose(camera.copy(permissionGranted = null)))
        val noCamera = camera.copy(imagingDeviceFound = false)
        assertEquals(UsbIssue.WRONG_CAMERA_MODE, UsbDiagnosis.diagnose(noCamera))
        // With no imaging device found, nothing attached while the phone charges over USB points
        // to the cable or OTG. Nothing attached otherwise means nothing detected, and a device
        // attached that is not a camera means wrong mode.
        assertEquals(UsbIssue.LIKELY_CHARGE_ONLY_OR_OTG_OFF, UsbDiagnosis.diagnose(noCamera.copy(attachedDeviceCount = 0, phoneChargingOverUsb = true)))
        assertEquals(UsbIssue.NOTHING_DETECTED, UsbDiagnosis.diagnose(noCamera.copy(attachedDeviceCount = 0)))
    }
}
