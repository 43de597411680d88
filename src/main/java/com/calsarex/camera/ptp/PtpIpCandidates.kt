/*
 * Filters PTP-IP candidates down to plain dotted IPv4 hosts, drops repeated hosts and orders the
 * rest by their source's priority.
 */
package com.calsarex.camera.ptp

object PtpIpCandidates {
    /** Strict decimal IPv4: exactly four 0..255 octets, no ports or prefixes. */
    fun isValidIpv4(value: String): Boolean {
        // The value is trimmed before it is split, so surrounding spaces still pass, while
        // "1.2.3.4." splits into five parts and fails.
        val octets = value.trim().split('.')
        return octets.size == 4 &&
            octets.all { octet ->
                octet.isNotEmpty() &&
                    octet.length <= 3 &&
                    octet.all(Char::isDigit) &&
                    octet.toIntOrNull() in 0..255 &&
                    (octet == "0" || !octet.startsWith('0'))
            }
    }

    fun ordered(candidates: Iterable<PtpIpCandidate>): List<PtpIpCandidate> {
        val validCandidates = mutableListOf<PtpIpCandidate>()
        candidates.forEach { candidate ->
            if (isValidIpv4(candidate.host)) validCandidates += candidate
        }
        // distinctBy keeps the first listed candidate for each host before sorting, and the stable
        // ascending sort keeps input order among equal priorities.
        return validCandidates
            .distinctBy { candidate -> candidate.host }
            .sortedBy { candidate -> candidate.source.priority }
    }
}
