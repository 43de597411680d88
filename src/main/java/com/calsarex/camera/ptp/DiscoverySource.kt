package com.calsarex.camera.ptp

/** Where a PTP/IP candidate was found; a lower [priority] is tried first. */
enum class DiscoverySource(val priority: Int) {
    DHCP_GATEWAY(0),
    MDNS(1),
    SSDP(2),
    SUBNET_SWEEP(3),
}
