package com.calsarex.camera.ui

/* Lazy grid items() key lambda: maps an index to the key of the item at that index. */
internal class LazyItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
