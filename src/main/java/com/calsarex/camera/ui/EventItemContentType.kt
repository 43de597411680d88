package com.calsarex.camera.ui

import com.calsarex.camera.net.EventDto

/**
 * Like the key lookup, but a null content type is allowed.
 */
private fun eventItemContentType(contentType: (EventDto) -> Any?, items: List<EventDto>): (Int) -> Any? =
    { index -> contentType(items[index]) }
