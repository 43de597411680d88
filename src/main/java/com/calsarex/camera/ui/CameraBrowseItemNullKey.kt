/*
 * A key function that ignores its argument and always returns null.
 */
package com.calsarex.camera.ui

object CameraBrowseItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
