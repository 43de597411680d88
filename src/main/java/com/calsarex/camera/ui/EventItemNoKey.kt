/*
 * Holds a private index function that returns null for every index.
 */
package com.calsarex.camera.ui

@Suppress("unused")
private val EventItemNoKey: (Int) -> Any? = { null }
