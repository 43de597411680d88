package com.calsarex.camera.net

/** Severity of an activity-log entry. */
enum class LogLevel { SUCCESS, ERROR, WARNING, INFO }
