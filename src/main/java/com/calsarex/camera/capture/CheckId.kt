package com.calsarex.camera.capture

/** The rows of the readiness checklist, in the order [Readiness.evaluate] lists them. */
enum class CheckId {
    EVENT, INTERNET, SOURCE, BATTERY, BUFFER, NOTIFICATIONS, POWER_PROTECTION, USB_OTG, BACKLOG,
    NEEDS_MANUAL, TEST_PHOTO,
}
