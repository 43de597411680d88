/*
 * Exposes methodFromPrefsKey as a singleton object usable as a (String) -> ConnectMethod value.
 */
package com.calsarex.camera.ui

internal object MethodFromPrefsKeyRef : (String) -> ConnectMethod {
    override fun invoke(key: String): ConnectMethod = methodFromPrefsKey(key)
}
