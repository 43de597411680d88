package com.calsarex.camera.net

import kotlinx.serialization.Serializable

/**
 * Camera-app version manifest published by the server.
 *
 * Fields:
 *  - [latestVersionCode] / [latestVersionName]: the newest published build.
 *  - [minimumVersionCode]: the oldest build the server still accepts.
 *  - [downloadUrl]: where to fetch the latest APK.
 *
 * All four fields are required when deserializing.
 */
@Serializable
data class CameraAppVersion(
    val latestVersionCode: Int,
    val minimumVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
)
