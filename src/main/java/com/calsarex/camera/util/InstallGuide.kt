/*
 * Describes one install guide entry, with labels and two notes.
 */
package com.calsarex.camera.util

data class InstallGuide(
    val key: String,
    val label: String,
    val osLabel: String,
    val noteEn: String,
    val noteTe: String,
)
