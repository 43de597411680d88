package com.calsarex.camera.ui

/** State of one link of the camera → phone → cloud pipeline. */
enum class LinkState { IDLE, READY, BUSY, BROKEN }

/** The one problem the pipeline status offers an action for. */
enum class PipelineProblem { CAMERA_LOST, NO_INTERNET }

/** Built by pipelineStateOf; [problem] is null while nothing is broken. */
data class PipelineState(
    val cameraLink: LinkState,
    val cloudLink: LinkState,
    val problem: PipelineProblem?,
)
