package com.calsarex.camera.ptp

private class CaptureDateDescendingComparator : Comparator<CameraBrowser.Photo> {
    /**
     * Photos with a null date compare as empty strings, so they sort after every dated photo.
     */
    override fun compare(o1: CameraBrowser.Photo, o2: CameraBrowser.Photo): Int = (o2.captureDate ?: "").compareTo(o1.captureDate ?: "")
}
