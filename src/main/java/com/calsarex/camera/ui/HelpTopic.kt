package com.calsarex.camera.ui

/** The guide cards of the help screen. */
enum class HelpTopic { LIVE, AFTER, PHONE }
