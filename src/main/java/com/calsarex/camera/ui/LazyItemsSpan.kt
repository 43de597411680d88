package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/* Lazy grid items() span lambda: maps an index to the span of the item at that index. */
internal class LazyItemsSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through as the receiver of span; the index must be valid for
     * items.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span.invoke(scope, items[index])
}
