/*
 * Turns a per-photo key function into an index-based one by applying it to items[i].
 */
package com.calsarex.camera.ui

import com.calsarex.camera.ptp.CameraBrowser

class CameraBrowseItemKey(
    private val key: (CameraBrowser.Photo) -> Any,
    private val items: List<CameraBrowser.Photo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }
}
