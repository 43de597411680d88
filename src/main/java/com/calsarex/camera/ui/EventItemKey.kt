/*
 * Turns a per-event key function into one keyed by list index.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.net.EventDto

internal fun eventItemKey(key: (EventDto) -> Any, items: List<EventDto>): (Int) -> Any = { index -> key(items[index]) }
