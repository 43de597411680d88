package com.calsarex.camera.ui

import m4.j_2

/** One guide step: a title, an optional detail, and mono-rendered items. */
private data class WizGuideStep(val title: String, val detail: String?, val mono: List<j_2> = emptyList())
