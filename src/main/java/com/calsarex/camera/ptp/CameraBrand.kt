package com.calsarex.camera.ptp

/** Camera maker families the capability table and model registry know. */
enum class CameraBrand { CANON, NIKON, SONY, FUJIFILM, PANASONIC, OLYMPUS_OM, PENTAX_RICOH, UNKNOWN }
