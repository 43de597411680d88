/*
 * Holds an interface name together with one IPv4 address.
 */
package com.calsarex.camera.ftp

import java.net.Inet4Address

internal data class Cand(val ifName: String, val addr: Inet4Address)
