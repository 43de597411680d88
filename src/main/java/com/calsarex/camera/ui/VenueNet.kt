package com.calsarex.camera.ui

/** The network the camera and phone share for FTP auto-send. */
enum class VenueNet { VENUE_WIFI, HOTSPOT }
