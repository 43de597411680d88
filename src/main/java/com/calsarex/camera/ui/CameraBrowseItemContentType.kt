/*
 * Adapts a per-photo content-type function to an index-based one by passing it items[i].
 */
package com.calsarex.camera.ui

import com.calsarex.camera.ptp.CameraBrowser

class CameraBrowseItemContentType(
    private val contentType: (CameraBrowser.Photo) -> Any?,
    private val items: List<CameraBrowser.Photo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
