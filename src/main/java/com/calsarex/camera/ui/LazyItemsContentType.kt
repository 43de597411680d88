package com.calsarex.camera.ui

/* Lazy grid items() content type lambda: maps an index to the content type of the item at that index. */
internal class LazyItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
