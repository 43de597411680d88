package com.calsarex.camera.ui

/** One guide step: a title, an optional detail, and mono-rendered items. */
data class WizGuideStep(val title: String, val detail: String?, val mono: List<Pair<String, String>> = emptyList())
