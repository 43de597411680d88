/*
 * Adapts a per-photo span function to the grid's index-based form. The span scope is passed
 * through unchanged as the receiver, and the photo is looked up as items[i].
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.calsarex.camera.ptp.CameraBrowser

class CameraBrowseItemSpan(
    private val span: LazyGridItemSpanScope.(CameraBrowser.Photo) -> GridItemSpan,
    private val items: List<CameraBrowser.Photo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span.invoke(scope, items[i])
    }
}
