/*
 * Pairs a host string with the discovery source that reported it.
 */
package com.calsarex.camera.ptp

data class PtpIpCandidate(
    val host: String,
    val source: DiscoverySource,
)
