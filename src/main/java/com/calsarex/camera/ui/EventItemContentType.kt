/*
 * Turns a per-event content-type function into one keyed by list index.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.net.EventDto

internal fun eventItemContentType(contentType: (EventDto) -> Any?, items: List<EventDto>): (Int) -> Any? =
    { index -> contentType(items[index]) }
