package com.calsarex.camera.ptp

private class FilenameDescendingTieBreaker(
    private val delegate: Comparator<CameraBrowser.Photo>,
) : Comparator<CameraBrowser.Photo> {
    /**
     * Equal dates fall back to descending filename, so the order stays stable.
     */
    override fun compare(o1: CameraBrowser.Photo, o2: CameraBrowser.Photo): Int = delegate.compare(o1, o2).let {
        if (it != 0) it else o2.filename.compareTo(o1.filename)
    }
}
