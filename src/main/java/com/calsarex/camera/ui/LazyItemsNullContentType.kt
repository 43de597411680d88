package com.calsarex.camera.ui

/* Default content type of lazy grid items(): null for every item. */
internal object LazyItemsNullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
