/*
 * The outcome of ingesting one local image: accepted, or skipped or failed with an issue.
 */
package com.calsarex.camera.util

internal sealed interface LocalIngestResult {
  data object Accepted : LocalIngestResult
  data class Skipped(val issue: LocalIngestIssue) : LocalIngestResult
  data class Failed(val issue: LocalIngestIssue) : LocalIngestResult
}
