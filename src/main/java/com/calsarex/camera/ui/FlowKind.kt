package com.calsarex.camera.ui

/** Which link the connection animation draws between camera and phone. */
enum class FlowKind { USB, AUTO_SEND, CAMERA_WIFI }
